/*
 * Hosts a tally grid where tapping a data cell adds or removes one from its count, depending on
 * the mode, with a short vibration and a click sound. onCreateTry reads the table config and the
 * range settings from the arguments and prepares the sound pool. createView then inflates the
 * layout, and initView builds a TitledSummaryAdapter from those two objects and binds it to the
 * list view. Taps come back through itemListener, which rewrites the cell text in place. The sound
 * pool is released in onDestroyTry.
 */
package com.draderio.mapzone.mzlistview_new.jianchi2;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.draderio.R;
import com.draderio.mapzone.mzlistview_new.CellListener;
import com.draderio.mapzone.mzlistview_new.CellSpan;
import com.draderio.mapzone.mzlistview_new.MzListView;
import com.draderio.mapzone.mzlistview_new.jianchi.JianchiSettings;
import com.calvira.dradavo.base.BaseFragment;

import java.io.Serializable;

public class JianChiFragment extends BaseFragment {
    private TitledSummaryAdapter adapter;
    private MzListView listView;
    /**
     * Supplies the item list, table name and sum field to the adapter; it is a different type from
     * settings below, which supplies the row range and the header text.
     */
    private JianChiSettings config;
    private JianChiListener listener;

    //样式
    private int[] colors;
    private JianchiSettings settings;
    /**
     * 操作模型：0增加、1减少、2查看
     */
    private int mode;
    /**
     * Cells starting on row 0 are refused with a toast and return 1, and view mode returns 0 with
     * no change. Every other path returns 2, including one that throws. A decrement stops at zero
     * and only sounds when the count really drops: "3" in mode 1 becomes "2" with the minus clip,
     * while "" or "0" stays "0" without a sound.
     */
    private CellListener itemListener = new CellListener() {
        @Override
        public int getCellType(View v, CellSpan cell) {
            try {
                if (cell.getRowStart() == 0) {
                    Toast.makeText(v.getContext(), "径阶不可编辑", Toast.LENGTH_LONG).show();
                    return 1;
                }
                if (mode == 2) {
                    return 0;
                }
                vibrator.vibrate(40);
                String text = listView.getCellText(cell);
                int value = parseCount(text);
                if (mode == 0) {
                    value ++;
                    playSound(mode);
                } else {
                    if (value > 0) {
                        playSound(mode);
                    }
                    value--;
                    value = Math.max(value, 0);
                }
                listView.setCellValue(cell, Integer.toString(value));
                listView.refreshCell(cell);//小部分即时刷新
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public void onCellClick(View v, int pos) {
            //无需操作
        }

        @Override
        public boolean validateValue(CellSpan cell, String value) {
            return false;
        }

        @Override
        public boolean saveValue(CellSpan cell, String value) {
            return false;
        }
    };

    /**
     * Plays soundIds[action], so mode 0 uses the plus clip and mode 1 the minus clip; nothing
     * plays in view mode or when the ringer is silent.
     */
    private void playSound(int action) {
        //查看时，不响铃
        if(action == 2){
            return;
        }
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;  //静音
        }
        if(soundPool!=null){
            soundPool.play(soundIds[action], 0.5f, 0.5f, 0, 0, 1.1f);
        }

    }

    /**
     * Blank or non-numeric cell text counts as 0, so "abc" is treated like an empty cell.
     */
    private int parseCount(String text) {
        int value = 0;
        if (!TextUtils.isEmpty(text)) {
            try {
                value = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    //声音和震动
    private Vibrator vibrator;
    private SoundPool soundPool;
    private int[] soundIds;

    /**
     * Needs an attached activity. The two clips are loaded in mode order, index 0 plus and index 1
     * minus, which playSound depends on. At most two streams play at once; the pool is built from
     * audio attributes on API 21 and later, and from the stream-type constructor before that.
     */
    private void initSounds() {
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        //两个声音
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
        }
        soundIds = new int[]{
                soundPool.load(getContext(), R.raw.plus, 1),
                soundPool.load(getContext(), R.raw.minus, 1)
        };
    }

    @Override
    public void onDestroyTry() {
        // soundIds is filled in the same call that creates the pool, so it is set whenever the
        // pool is.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.unload(soundIds[0]);
            soundPool.unload(soundIds[1]);
            soundPool.release();
        }
    }

    /**
     * settings must be non-null here, because applySettings calls isInvalid on it; a listener set
     * earlier through setListener is handed to the adapter at this point.
     */
    protected void initView(View view) {
        listView = view.findViewById(R.id.lv_children_list_list_activity);

        adapter = new TitledSummaryAdapter(getActivity(), config);
        adapter.applySettings(settings);
        adapter.setListener(listener);
        listView.setListViewListen(itemListener);
        adapter.setColors(colors);
        listView.setAdapter(adapter);
        // 刷新列表
        listView.refresh();
    }

    public void refreshList() {
        listView.refresh();
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            // These keys must match the ones newInstance writes.
            Serializable o = arguments.getSerializable("jcConfig");
            if (o != null) {
                config = (JianChiSettings) o;
            }
            o = arguments.getSerializable("jcSettings");
            if (o != null) {
                settings = (JianchiSettings) o;
            }
        }
        colors = new int[]{0xffffffff, 0xfff8f8f8, 0xffefefef, 0xffe8e8e8};
        initSounds();
    }

    /**
     * Takes effect on the next tap, since getCellType reads mode on every call.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public static JianChiFragment newInstance(JianChiSettings config, JianchiSettings settings) {
        JianChiFragment arg = new JianChiFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("jcConfig", config);
        bundle.putSerializable("jcSettings", settings);
        arg.setArguments(bundle);
        return arg;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meimu_jianchi, container, false);
        initView(view);
        return view;
    }

    /**
     * May run before the view exists; in that case the listener is only stored and is passed on in
     * initView.
     */
    public void setListener(JianChiListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    /**
     * The new settings are stored even when invalid, but only valid ones reach an adapter that
     * already exists; the argument must be non-null.
     */
    public void setSettings(JianchiSettings settings) {
        this.settings = settings;
        if (settings.isInvalid()) {
            return;  //不应用设置
        }
        if (adapter != null) {
            adapter.applySettings(settings);
        }
    }
}
