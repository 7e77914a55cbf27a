// Stand-in for the push-registration service (Google Cloud Messaging): it hands out one stable
// registration token per sender id for this install. No message is ever delivered.
package standin.push;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushRegistrationService {
    private static final Map<String, String> sTokens = new HashMap<>();

    public static synchronized String register(String senderId) {
        String token = sTokens.get(senderId);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sTokens.put(senderId, token);
        }
        return token;
    }
}
