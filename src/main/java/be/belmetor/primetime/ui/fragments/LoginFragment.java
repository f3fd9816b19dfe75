/*
 * Collects an internal and an external server address, a user id and a password, and enables the
 * login button only when all four are filled. The server fields start from saved preferences and
 * can be filled from a QR code. Pressing login saves the servers, disables the button, shows the
 * progress spinner and asks the service to register the user. Bus events for an unknown device or
 * a server error hide the spinner, and only the error path re-enables the button and shows a
 * message.
 */
package be.belmetor.primetime.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import be.belmetor.primetime.R;
import be.belmetor.primetime.otto.ServerErrorEvent;
import be.belmetor.primetime.otto.UnknownDeviceEvent;
import be.belmetor.primetime.service.PrimetimeService;
import be.belmetor.primetime.ui.CaptureActivity;
import be.belmetor.primetime.util.PrefsUtils;

import com.squareup.otto.Subscribe;

import de.akquinet.android.androlog.Log;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class LoginFragment extends BaseFragment {

    /**
     * Request code for the QR capture activity, checked in onActivityResult.
     */
    protected static final int REQUEST_QR_CODE = 1;

    private EditText mServerInternalEditText;
    private EditText mServerExternalEditText;
    private EditText mUseridEditText;
    private EditText mPasswordEditText;

    private Button mLoginButton;

    /**
     * Attached to all four fields, so the button state is re-evaluated on each edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonStatus();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            // do nothing
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps this instance across configuration changes; onCreateView still rebuilds the views
        // and listeners.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_login, null);

        mServerInternalEditText = (EditText) root.findViewById(R.id.login_server_internal);
        final String internalServer = PrefsUtils.getServerInternal();

        // The watcher is added only after setText, because its updateButtonStatus reads
        // mLoginButton, which is not assigned until further down.
        if (internalServer != null) {
            mServerInternalEditText.setText(internalServer);
        }

        mServerInternalEditText.addTextChangedListener(mTextWatcher);

        mServerExternalEditText = (EditText) root.findViewById(R.id.login_server_external);
        final String externalServer = PrefsUtils.getServerExternal();

        if (externalServer != null) {
            mServerExternalEditText.setText(externalServer);
        }

        mServerExternalEditText.addTextChangedListener(mTextWatcher);

        mUseridEditText = (EditText) root.findViewById(R.id.login_userid);
        mUseridEditText.addTextChangedListener(mTextWatcher);

        mPasswordEditText = (EditText) root.findViewById(R.id.login_password);
        mPasswordEditText.addTextChangedListener(mTextWatcher);

        root.findViewById(R.id.login_button_scan).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final Intent i = new Intent(mActivity, CaptureActivity.class);
                startActivityForResult(i, REQUEST_QR_CODE);

            }

        });

        mLoginButton = (Button) root.findViewById(R.id.login_button_login);

        mLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabled so no second request is sent until onServerError re-enables it.
                mLoginButton.setEnabled(false);

                // The servers are stored before the service call, so they are in preferences when
                // registration runs.
                PrefsUtils.setServers(mServerInternalEditText.getText().toString(),
                        mServerExternalEditText.getText().toString());

                mActivity.setSupportProgressBarIndeterminateVisibility(true);
                PrimetimeService.registerUser(mActivity, mUseridEditText.getText().toString(),
                        mPasswordEditText.getText().toString());

            }

        });

        // Sets the initial state from the prefilled fields now that mLoginButton exists.
        updateButtonStatus();

        return root;

    }

    private void updateButtonStatus() {

        // Enabled only when every field is non-empty; whitespace counts as content.
        mLoginButton.setEnabled(!TextUtils.isEmpty(mServerInternalEditText.getText())
                && !TextUtils.isEmpty(mServerExternalEditText.getText())
                && !TextUtils.isEmpty(mUseridEditText.getText())
                && !TextUtils.isEmpty(mPasswordEditText.getText()));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_QR_CODE && resultCode == Activity.RESULT_OK) {

            final String qrContents = data.getStringExtra("SCAN_RESULT");
            Log.d("QR code=" + qrContents);

            if (!TextUtils.isEmpty(qrContents)) {

                // The code holds servers separated by semicolons: "host1;host2" fills internal
                // with host1 and external with host2. A code without a semicolon fills only the
                // internal field, and parts after the second are ignored.
                String[] urls = qrContents.split(";");

                if (urls.length >= 1) {

                    mServerInternalEditText.setText(urls[0]);

                    if (urls.length >= 2) {
                        mServerExternalEditText.setText(urls[1]);
                    }
                }

                updateButtonStatus();

            }
        }

    }

    @Subscribe
    public void onUnknownDevice(UnknownDeviceEvent event) {
        // Only the spinner is hidden; the login button stays disabled from the click.
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
    }

    @Subscribe
    public void onServerError(ServerErrorEvent event) {

        // Ends the request: spinner off and button back on. The server's reason is shown when the
        // event has one, otherwise the generic server error.
        mActivity.setSupportProgressBarIndeterminateVisibility(false);
        mLoginButton.setEnabled(true);

        if (event.getError() != null) {
            Crouton.makeText(mActivity, event.getError().reason, Style.ALERT).show();
        } else {
            Crouton.makeText(mActivity, R.string.error_server, Style.ALERT).show();
        }

    }

}
