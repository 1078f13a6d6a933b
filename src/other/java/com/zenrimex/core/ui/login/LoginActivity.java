package com.zenrimex.core.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zenrimex.core.StringIds;
import com.zenrimex.core.StyleIds;
import com.zenrimex.core.data.model.AccountInfo;
import com.zenrimex.core.databinding.LoginBinding;
import com.zenrimex.network.ConnectionMaintainService;

import kotlin.Unit;

public final class LoginActivity extends AppCompatActivity {

    private LoginViewModel loginViewModel;
    private LoginBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(StyleIds.AppTheme);
        super.onCreate(savedInstanceState);

        binding = LoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        loginViewModel = new ViewModelProvider(LoginActivity.this,
                new LoginViewModelFactory()).get(LoginViewModel.class);

        loginViewModel.getFormState().observe(LoginActivity.this,
                loginFormState -> {
                    if (loginFormState == null) {
                        return;
                    }
                    binding.signInButton.setEnabled(loginFormState.isDataValid());
                    if (loginFormState.getUsernameError() != null) {
                        binding.email.setError(getString(loginFormState.getUsernameError()));
                    }
                    if (loginFormState.getPasswordError() != null) {
                        binding.password.setError(getString(loginFormState.getPasswordError()));
                    }
                });

        loginViewModel.getLoginResult().observe(LoginActivity.this,
                loginResult -> {
                    if (loginResult == null) {
                        return;
                    }
                    binding.loading.setVisibility(View.GONE);
                    if (loginResult.getErrorRes() != null) {
                        showErrorToast(loginResult.getErrorRes(), loginResult.getException());
                    }
                    if (loginResult.getSuccess() != null) {
                        updateUiWithUser(loginResult.getSuccess());
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });

        AccountInfo accountInfo = (AccountInfo) ConnectionMaintainService.holder.getAccountStore().getAccountLiveData().getValue();
        String email;
        if (accountInfo == null || (email = accountInfo.getEmail()) == null) {
            email = "";
        }
        binding.email.setText(email);
        EditTextExtensions.afterTextChanged(binding.email, text -> {
            loginViewModel.loginDataChanged(
                    String.valueOf(binding.email.getText()),
                    String.valueOf(binding.password.getText())
            );
            return Unit.INSTANCE;
        });

        EditTextExtensions.afterTextChanged(binding.password, text -> {
            loginViewModel.loginDataChanged(
                    String.valueOf(binding.email.getText()),
                    String.valueOf(binding.password.getText())
            );
            return Unit.INSTANCE;
        });

        binding.password.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (binding.signInButton.isEnabled()) {
                    binding.signInButton.callOnClick();
                }
            }
            return false;
        });

        binding.signInButton.setOnClickListener(view -> {
            binding.loading.setVisibility(View.VISIBLE);
            loginViewModel.login(String.valueOf(binding.email.getText()), String.valueOf(binding.password.getText()));
        });

        binding.signUp.setOnClickListener(view ->
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(StringIds.sign_up_url))
                        )
                ));

        binding.cancelButton.setOnClickListener(view -> finish());

        binding.forgetPassword.setOnClickListener(view ->
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(getString(StringIds.forgot_password_url))
                        )
                ));
    }

    private void showErrorToast(int messageRes, Exception exception) {
        String errorMsg = getString(messageRes);
        String msg = "unknown error";
        if (exception != null) {
            String localizedMessage = exception.getLocalizedMessage();
            if (localizedMessage != null) {
                msg = localizedMessage;
            }
        }
        Toast.makeText(
                getApplicationContext(),
                errorMsg + "(" + msg + ")",
                Toast.LENGTH_LONG
        ).show();
    }

    private void updateUiWithUser(AccountInfo model) {
        String welcome = getString(StringIds.welcome);
        String displayName = model.getDisplayName();
        Toast.makeText(
                getApplicationContext(),
                welcome + " " + displayName,
                Toast.LENGTH_LONG
        ).show();
    }
}
