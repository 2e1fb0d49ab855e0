/*
 * Login screen based on ModuleLoginAcitvity that adds an update-password button, which hands the
 * typed user, password, service and two project ids to ModifyPasswordActivity.
 */
package cn.dradavo.mzldtmodule.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.ModuleLoginAcitvity;
import cn.dradavo.mapzoneloginmodule.modifypassword.ModifyPasswordActivity;

public class LDTLoginActivity extends ModuleLoginAcitvity {

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        findViewById(cn.dradavo.mzldtmodule.R.id.update_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = emailInput.getText().toString();
                String password = passwordInput.getText().toString();
                // The password field is cleared before leaving, so it is empty when the user
                // returns to this screen; the typed value still travels in the intent.
                passwordInput.setText("");
                Intent intent = new Intent(LDTLoginActivity.this, ModifyPasswordActivity.class);
                intent.putExtra("intent_password", password);
                intent.putExtra("intent_user", user);
                intent.putExtra("intent_service", service);
                // Both project ids come from the base module's string resources, not from user
                // input.
                intent.putExtra("intent_project_id", getResources().getString(cn.dradavo.mapzone.R.string.mapzone_id));
                intent.putExtra("intent_deputyid", getResources().getString(cn.dradavo.mapzone.R.string.secondary_mapzone_id));
                startActivity(intent);
            }
        });
    }
}
