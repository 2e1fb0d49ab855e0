/*
 * Fragment that hosts the cascade grid as a tally counter. Each tap on a data cell adds or
 * subtracts one, depending on the mode. Arguments supply the QueryConfig and JianchiSettings, and
 * onCreateTry reads them and prepares sound and vibration before createView builds the adapter.
 * The tap handler reads the cell text, computes the new count, writes it back and refreshes the
 * cell, with a short vibration and a plus or minus sound. Settings and the selection listener can
 * be changed later and are forwarded to the adapter once it exists.
 */
package com.draderio.mapzone.mzlistview_new.jianchi;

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
import com.calvira.dradavo.base.BaseFragment;

import java.io.Serializable;

public class JianchiFragment extends BaseFragment {
    private MzListView listView;
    private CascadeListAdapter adapter;

    private int[] colors;
    private QueryConfig config;
    private JianchiSettings settings;
    private SelectionCallback listener;
    private SoundPool soundPool;
    private Vibrator vibrator;
    private int[] soundIds;
    /**
     * 0 counts up, 1 counts down, 2 leaves the tap to the grid's default handling.
     */
    private int mode;
    private CellListener listListener = new CellListener() {
        @Override
        public void onCellClick(View v, int index) {
        }

        @Override
        public int getCellType(View v, CellSpan pos) {
            try {
                if (pos.getRowStart() == 0) {
                    Toast.makeText(v.getContext(), "径阶不可编辑", Toast.LENGTH_LONG).show();
                    return 1;
                }
                if (mode == 2) {
                    return 0;
                }
                // Vibrates on every counted tap, even in silent ringer mode, where only the sound
                // is skipped.
                vibrator.vibrate(40);
                String text = listView.getCellText(pos);
                int current = parseCount(text);
                int newCount;
                if (mode == 0) {
                    newCount = current + 1;
                    playFeedback(mode);
                } else {
                    // The minus sound plays only when there was something to subtract. The count
                    // floors at 0, e.g. 0 stays 0 and 3 becomes 2.
                    if (current > 0) {
                        playFeedback(mode);
                    }
                    newCount = Math.max(--current, 0);
                }
                listView.setCellValue(pos, Integer.toString(newCount));
                listView.refreshCell(pos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public boolean validateValue(CellSpan position, String value) {
            return false;
        }

        @Override
        public boolean saveValue(CellSpan position, String oldValue) {
            return false;
        }
    };

    @Override
    public void onDestroyTry() {
        // Both sounds are unloaded before the pool is released.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.unload(soundIds[0]);
            soundPool.unload(soundIds[1]);
            soundPool.release();
        }
    }

    private void playFeedback(int mode) {
        if (mode == 2) {
            return;
        }
        AudioManager mgr = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = mgr.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (soundPool != null) {
            // soundIds is ordered to match the mode, so mode 0 plays the plus sound and mode 1 the
            // minus sound.
            soundPool.play(soundIds[mode], 0.5f, 0.5f, 0, 0, 1.1f);
        }

    }

    /**
     * Empty text counts as 0, and unparsable text is logged and also counts as 0.
     */
    private int parseCount(String text) {
        int current = 0;
        if (!TextUtils.isEmpty(text)) {
            try {
                current = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return current;
    }

    private void initAudio() {
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // From API 21 the pool is built with sonification attributes; older devices use the
        // stream-type constructor. Both allow 2 concurrent streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION).build();
            soundPool = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(attrs).build();
        } else {
            soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 1);
        }
        // Index 0 is the plus sound and index 1 the minus sound, matching modes 0 and 1.
        soundIds = new int[]{
                soundPool.load(getContext(), R.raw.plus, 1),
                soundPool.load(getContext(), R.raw.minus, 1)
        };
    }

    protected void initView(View rootView) {
        listView = rootView.findViewById(R.id.lv_children_list_list_activity);
        adapter = new CascadeListAdapter(getActivity(), config);
        // This provider replaces the one the adapter constructor made. setTextProvider also
        // updates the adapter's typed reference, so it must run before applySettings fills the
        // provider.
        CascadeDataProvider dataSource = new CascadeDataProvider(getContext(), config);
        adapter.setTextProvider(dataSource);
        adapter.applySettings(settings);
        adapter.setListener(listener);
        listView.setListViewListen(listListener);
        adapter.setColors(colors);
        listView.setAdapter(adapter);
        // Refreshes only when settings are valid, since applySettings leaves the grid empty
        // otherwise.
        if (!settings.isInvalid()) {
            listView.refresh();
        }
    }

    public void refresh() {
        listView.refresh();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_meimu_jianchi, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onCreateTry(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable configObj = bundle.getSerializable("jcConfig");
            if (configObj != null) {
                config = (QueryConfig) configObj;
            }
            Serializable settingsObj = bundle.getSerializable("jcSettings");
            if (settingsObj != null) {
                settings = (JianchiSettings) settingsObj;
            }
        }
        // Four background shades handed to the adapter.
        colors = new int[]{0xffffffff, 0xfff8f8f8, 0xffefefef, 0xffe8e8e8};
        // Runs in onCreateTry so the vibrator and sound pool exist before any cell can be tapped.
        initAudio();
    }

    public static JianchiFragment newInstance(QueryConfig conn, JianchiSettings config) {
        JianchiFragment fragment = new JianchiFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("jcConfig", conn);
        bundle.putSerializable("jcSettings", config);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Kept for initView when the view is not built yet, and forwarded at once when it is.
     */
    public void setListener(SelectionCallback callback) {
        this.listener = callback;
        if (adapter != null) {
            adapter.setListener(callback);
        }
    }

    public void setSettings(JianchiSettings config) {
        this.settings = config;
        // Invalid settings are stored but not applied.
        if (config.isInvalid()) {
            return;
        }
        if (adapter != null) {
            adapter.applySettings(config);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
