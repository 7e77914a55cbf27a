// Stand-in for the cloud SDK's device envelope (com.mitenia.aaml): {"device":{...}} in device lists.
package com.mitenia.aaml;

public class AylaDeviceContainer {
    public AylaDevice device;
}
