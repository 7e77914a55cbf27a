/*
 * Provides the sign-up form: it inflates its layout, binds the email field and the two password
 * fields, checks them in a fixed order and builds the parameter map for registration. validateForm
 * shows only the first rule that fails, in a dialog, and then returns false. buildFormData reads
 * the same fields without checking them again.
 */
package com.rensadex.OnyxCML.Controllers.User;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rensadex.Onyx.Constants;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.RegisterFragment;

import java.util.HashMap;
import java.util.Map;

public class UTCMLRegisterFragment extends RegisterFragment
{
	public UTCMLRegisterFragment()
	{
	}

	@Nullable @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.cml_register_fragment, container, false);
	}

	@Override
	public void initViews()
	{
		if ( getView() != null )
		{
			email = (EditText)getView().findViewById(R.id.register_email);
			password = (EditText)getView().findViewById(R.id.register_password);
			confirmPassword = (EditText)getView().findViewById(R.id.register_confirm_password);

			// Gives both password fields the email field's typeface, so all three fields render
			// alike.
			password.setTypeface(email.getTypeface());
			confirmPassword.setTypeface(email.getTypeface());
		}
	}

	@Override
	public boolean validateForm()
	{
		boolean valid = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(getString(R.string.dialog_positive_button), null);

		if (email.getText().toString().isEmpty())
		{
			builder.setMessage(getString(R.string.error_email_required));
			openDialog(builder);
		}
		else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches())
		{
			// If email field is not empty, check if it is valid
			builder.setMessage(getString(R.string.register_invalid_email));
			openDialog(builder);
		}
		else if (password.getText().length() < 8 || password.getText().length() > 128
			|| !password.getText().toString().matches(".*[a-z].*")
			|| !password.getText().toString().matches(".*[A-Z].*")
			|| !password.getText().toString().matches(".*[0-9].*"))
		{
			// Reached when the password is shorter than 8 or longer than 128 characters, or lacks
			// a lowercase letter, an uppercase letter or a digit. Every one of these cases shares
			// this message; for example, "abcdefgh" fails because it has neither an uppercase
			// letter nor a digit.
			builder.setMessage(getString(R.string.error_password_length));
			openDialog(builder);
		}
		else if ( !confirmPassword.getText().toString().equals(password.getText().toString()) )
		{
			// If passwords do not match, show error
			builder.setMessage(getString(R.string.passwords_do_not_match));
			// Only the confirmation field is cleared on a mismatch; the first password is kept.
			confirmPassword.setText("");
			openDialog(builder);
		}
		else
		{
			valid = true;
		}

		return valid;
	}


	@Override
	public Map<String,String> buildFormData()
	{
		// Create form data to register a new user
		Map<String,String> params = new HashMap<>();
		params.put("email", email.getText().toString());
		params.put("password", password.getText().toString());
		// First name, last name and country are fixed values, because the form collects only an
		// email address and a password.
		params.put("firstname", "First");
		params.put("lastname", "Last");
		params.put("country", "United States");
		params.put("emailTemplateId", Constants.ayla_email_template_id());
		params.put("emailSubject", Constants.ayla_email_subject());

		return params;
	}
}
