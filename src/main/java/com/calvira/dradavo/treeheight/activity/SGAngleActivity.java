package com.calvira.dradavo.treeheight.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.treeheight.view.SGCycleRulerView;

/**
 * 量角器设置坡度：在刻度盘上选角度，确定后以 EXRAL_TREE_ANGLE 返回
 */
public class SGAngleActivity extends MzTryActivity {
    private SGCycleRulerView rulerView;
    private TextView angleView;

    @Override
    protected void onCreate_try(Bundle savedInstanceState) {
        super.onCreate_try(savedInstanceState);
        setContentView(R.layout.sg_activity_angle);
        rulerView = (SGCycleRulerView) findViewById(R.id.sg_angle_ruler);
        angleView = (TextView) findViewById(R.id.sg_angle_value);
        rulerView.setOnBackClickListener(new SGCycleRulerView.OnAngleListener() {
            @Override
            public int onAngleChanged(int angle) {
                angleView.setText(angle + "°");
                return angle;
            }
        });
        findViewById(R.id.sg_angle_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("EXRAL_TREE_ANGLE", rulerView.getKedu()));
                finish();
            }
        });
    }
}
