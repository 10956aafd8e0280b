/*
 * Runs a modal account dialog with two swipeable pages: one registers with a code and password,
 * the other logs in with a customer id and password. The page views come from CustomPagerAdapter,
 * so `_initButtons` runs again on every pager scroll or selection to bind whichever page controls
 * exist by then. Both actions check their input locally, disable their button, and call the
 * license service. A failure re-enables the button and reports the translated error; a success
 * saves the account and dismisses the dialog. All messages go through the `_showErr` overloads
 * into the shared `_tvMsg` label.
 */
package com.prilelix.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import b00li.tv.TVUMLicense;
import b00li.util.InputMethodUtil;
import b00li.widget.CustomDialog;

import com.prilelix.AppContext;
import com.ellaro.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RegisterLoginDialog extends CustomDialog {
    private Button _btnCreate, _btnLogin;
    private AppContext _appCtx;
    private Context _ctx;
    ViewPager _viewPager;
    private final ArrayList<CustomPagerAdapter.AdapterItem> _tabs;
    private TextView _tvMsg;
    /**
     * Field initializers run after the CustomDialog constructor returns, so the content view from
     * that call already exists here.
     */
    View _content = getContentView();

    public RegisterLoginDialog(Context context, AppContext appCtx) {
        super(context, R.layout.user_login_register_dialog_layout, false);
        _appCtx = appCtx;
        _ctx = context;
        _viewPager = getContentView().findViewById(R.id.pager);
        _tabs = new ArrayList<>();
        _tabs.add(new CustomPagerAdapter.AdapterItem(context.getResources().getString(R.string.user_tabs_text_register), R.layout.user_register_section));
        _tabs.add(new CustomPagerAdapter.AdapterItem(context.getResources().getString(R.string.user_tabs_text_login), R.layout.user_login_section));

        CustomPagerAdapter adapter = new CustomPagerAdapter(context, _tabs);
        _viewPager.setAdapter(adapter);
        // the page views come from the adapter, so their controls are bound when the pager moves
        _viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                _initButtons();
            }

            @Override
            public void onPageSelected(int position) {
                _initButtons();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        _tvMsg = getContentView().findViewById(R.id.tv_msg);
        // Starts with the message label hidden.
        _showErr((String)null);
    }

    /**
     * Calls here repeat on every scroll frame. setOnClickListener replaces any earlier listener,
     * so repeating it is harmless. Views that are not yet inflated come back null and are skipped.
     */
    private void _initButtons() {
        InputMethodUtil.installFocusIME((ViewGroup) _content, true);

        _btnCreate = _content.findViewById(R.id.btn_create);
        if(_btnCreate != null) {
            _btnCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleCreateAccount();
                }
            });
        }
        _btnLogin = _content.findViewById(R.id.btn_login);
        if(_btnLogin != null) {
            _btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleLogin();
                }
            });
        }

        EditText etCid = _content.findViewById(R.id.et_cid_login);
        // Fills the id only while the field is empty, so a later rebind never overwrites what the
        // user typed.
        if(etCid != null && etCid.getText().toString().isEmpty()) {
            String cid = _appCtx.license().getLastCid();
            etCid.setText(cid);
        }

        TextView tvForgetPwd = _content.findViewById(R.id.tv_forget_pwd);
        if(tvForgetPwd != null) {
            tvForgetPwd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    _handleForgetPwd();
                }
            });
        }
    }

    /**
     * Toggles the hint: INVISIBLE becomes VISIBLE and anything else becomes INVISIBLE, so a GONE
     * hint is never shown here.
     */
    private void _handleForgetPwd() {
        TextView tvTips = _content.findViewById(R.id.tv_forget_tips);
        if(tvTips.getVisibility() == View.INVISIBLE) {
            tvTips.setVisibility(View.VISIBLE);
            return;
        }
        tvTips.setVisibility(View.INVISIBLE);
    }

    private void _handleResetPassword() {
        CustomDialog dlg = new CustomDialog(_ctx, R.layout.user_reset_password_dialog_layout, false);
        View content = dlg.getContentView();
        final EditText emailAccount = content.findViewById(R.id.et_email);
        final Button btnRequest = content.findViewById(R.id.tv_btn_ok);
        final TextView tvMsg = content.findViewById(R.id.tv_msg);
        emailAccount.setText(_appCtx.license().getLastAccount());
        _showErr(tvMsg, (String)null);
        if(!emailAccount.getText().toString().isEmpty()) {
            btnRequest.requestFocus();
        }
        btnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = emailAccount.getText().toString();
                if(!TVUMLicense.validateAccount(account)) {
                    _showErr(tvMsg, R.string.invalid_email_address);
                    return;
                }
                btnRequest.setEnabled(false);
                _appCtx.license().requestPasswordResetLink(account, new TVUMLicense.IOnAPIResult() {
                    @Override
                    public void onError(String code, String message) {
                        if(!dlg.isShowing()) {
                            return;
                        }
                        _showErr(tvMsg, code + ":" + TVUMLicense.translateError(code));
                        btnRequest.setEnabled(true);
                    }

                    @Override
                    public void onSuccess(JSONObject result) {
                        if(!dlg.isShowing()) {
                            return;
                        }
                        _appCtx.toast(R.string.user_reset_password_dialog_email_sent_text, true);
                        dlg.dismiss();
                    }
                });
            }
        });
        ((Button)dlg.getContentView().findViewById(R.id.tv_btn_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        dlg.showModal();
    }

    private void _handleCreateAccount() {
        TVUMLicense license = _appCtx.license();
        _ctx.getResources();

        // Checks run in order (code, empty password, confirmation match). The first failure moves
        // focus to the field at fault and stops before any request.
        EditText codeEdit = _content.findViewById(R.id.et_code);
        String code = codeEdit.getText().toString().trim();
        if(!TVUMLicense.validateSN(code)) {
            codeEdit.requestFocus();
            _showErr(R.string.invalid_code);
            return;
        }

        EditText pwdEdit1 = _content.findViewById(R.id.et_password);
        String pwd = pwdEdit1.getText().toString();

        EditText pwdEdit2 = _content.findViewById(R.id.et_password2);
        String pwd2 = pwdEdit2.getText().toString();

        if(pwd.isEmpty()) {
            pwdEdit1.requestFocus();
            _showErr(R.string.must_set_password);
            return;
        }

        if(!pwd.equals(pwd2)) {
            pwdEdit2.requestFocus();
            _showErr(R.string.confirm_password_not_the_same);
            return;
        }

        // Disabled until the reply arrives so a second press cannot send a duplicate registration;
        // only the error path turns it back on.
        _btnCreate.setEnabled(false);
        _showErr((String)null);

        license.registerByNo(code, pwd, new TVUMLicense.IOnLogin() {
            @Override
            public void onError(String code, String msg) {
                // Skips UI work if the dialog was closed while the request was pending.
                if(!isAttachedToWindow()) {
                    return;
                }
                _btnCreate.setEnabled(true);
                String msg2 = TVUMLicense.translateError(code);
                // Shown as "code:text", for example "E42:" followed by the translated text for
                // E42.
                msg2 = code + ":" + msg2;
                _showErr(msg2);
            }

            @Override
            public void onLogin(TVUMLicense.AccountInfo info) {
                // Saved before the attachment check, so the account is kept even if the dialog is
                // gone when the reply arrives.
                _appCtx.license().saveAccount(info);
                if(!isAttachedToWindow()) {
                    return;
                }
                dismiss();
            }
        });
    }

    private void _handleLogin() {
        EditText cidEdit = _content.findViewById(R.id.et_cid_login);
        // Normalised before validation, so " ab12 " is checked and sent as "AB12". The password is
        // used exactly as typed.
        String cid = cidEdit.getText().toString().trim().toUpperCase();
        if(!TVUMLicense.validateCid(cid)) {
            _showErr(R.string.invalid_cid);
            return;
        }

        EditText pwdEdit = _content.findViewById(R.id.et_password_login);
        String pwd = pwdEdit.getText().toString();
        if(pwd.isEmpty()) {
            _showErr(R.string.must_set_password);
            return;
        }

        _btnLogin.setEnabled(false);

        // The two null arguments are passed as they stand; the callback mirrors the registration
        // one.
        _appCtx.license().loginByCid(cid, pwd, null, null, new TVUMLicense.IOnLogin() {
            @Override
            public void onError(String code, String msg) {
                if(!isAttachedToWindow()) {
                    return;
                }
                _btnLogin.setEnabled(true);
                String msg2 = TVUMLicense.translateError(code);
                msg2 = code + ":" + msg2;
                _showErr(msg2);
            }

            @Override
            public void onLogin(TVUMLicense.AccountInfo info) {
                _appCtx.license().saveAccount(info);
                if(!isAttachedToWindow()) {
                    return;
                }
                dismiss();
            }
        });
    }

    /**
     * Opens on the register page when no earlier id is stored (null or empty), otherwise on the
     * login page.
     */
    public boolean showModal() {
        ViewPager viewPager = getContentView().findViewById(R.id.pager);
        if(viewPager != null) {
            String cid = _appCtx.license().getLastCid();
            if(cid == null || cid.isEmpty()) {
                viewPager.setCurrentItem(0);
            }
            else {
                viewPager.setCurrentItem(1);
            }
        }
        return super.showModal();
    }

    private void _showErr(int resId){
        _showErr(_tvMsg, resId);
    }

    private void _showErr(String str){
        _showErr(_tvMsg, str);
    }

    /**
     * A null or empty string hides the label. INVISIBLE keeps its space, so the layout does not
     * shift. Any other text is shown in the label and also toasted.
     */
    private void _showErr(TextView tvMsg, String str){
        if(str == null || str.isEmpty()){
            tvMsg.setVisibility( View.INVISIBLE );
            return;
        }

        tvMsg.setVisibility(View.VISIBLE);
        _appCtx.toast(str, true);
        tvMsg.setText(str);
    }

    private void _showErr(TextView tvMsg, int id) {
        _showErr(tvMsg, _ctx.getResources().getString(id));
    }
}
