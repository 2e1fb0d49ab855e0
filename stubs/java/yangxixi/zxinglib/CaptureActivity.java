package yangxixi.zxinglib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the QR-code scanner screen of the yangxixi zxinglib library (a camera device
 * screen that is not served). No camera: the user types the code's text, and OK returns it to
 * the caller as the scanner does, in the "codedContent" extra with RESULT_OK. Back cancels.
 */
public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView hint = new TextView(this);
        hint.setText("扫描二维码（无相机）：请输入二维码内容");
        final EditText input = new EditText(this);
        Button ok = new Button(this);
        ok.setText("确定");
        ok.setOnClickListener(v -> {
            Intent data = new Intent();
            data.putExtra("codedContent", input.getText().toString());
            setResult(RESULT_OK, data);
            finish();
        });
        layout.addView(hint);
        layout.addView(input);
        layout.addView(ok);
        setContentView(layout);
    }
}
