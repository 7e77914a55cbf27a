/*
 * Shows the thermostat's mode buttons, enables each from the SysStg capability bitmask and marks
 * one active from the UsrMd1 mode value. A tap writes the button's position in mButtons to UsrMd1
 * and marks it active at once through mSelectedMode. When the write's handler runs, that pending
 * choice is dropped, so later updates show the device's value again. onActivityCreated must bind
 * the buttons before onResume or any model update reaches onModelUpdate.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.aaml.AylaDatapoint;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceModeFragment extends DeviceFragmentAbstract {
    /**
     * Both onModelUpdate and the click handler treat a button's position in this list as its mode
     * value.
     */
    private ArrayList<UIButton> mButtons;
    private UIButton mOffButton;
    private UIButton mHeatButton;
    private UIButton mCoolButton;
    private UIButton mAutoButton;
    private UIButton mEHeatButton;

    /**
     * Mode tapped locally whose write is still pending; while non-null it overrides UsrMd1 when
     * marking the active button.
     */
    private Number mSelectedMode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_mode_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (this.getView() != null) {
            mOffButton = (UIButton) getView().findViewById(R.id.mode_off_button);
            mOffButton.setOnClickListener(new ModeButtonClick());

            mHeatButton = (UIButton) getView().findViewById(R.id.mode_heat_button);
            mHeatButton.setOnClickListener(new ModeButtonClick());

            mCoolButton = (UIButton) getView().findViewById(R.id.mode_cool_button);
            mCoolButton.setOnClickListener(new ModeButtonClick());

            mAutoButton = (UIButton) getView().findViewById(R.id.mode_auto_button);
            mAutoButton.setOnClickListener(new ModeButtonClick());

            mEHeatButton = (UIButton) getView().findViewById(R.id.mode_eheat_button);
            mEHeatButton.setOnClickListener(new ModeButtonClick());

            // Off 0, Heat 1, Cool 2, Auto 3, EHeat 4: reordering this array changes the mode each
            // button sends.
            UIButton[] uiButtons = new UIButton[] { mOffButton, mHeatButton, mCoolButton, mAutoButton, mEHeatButton };
            mButtons = new ArrayList<>(Arrays.asList(uiButtons));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null refreshes from all current model values rather than one changed property.
        this.onModelUpdate(null);
    }

    @Override
    void onViewPagerFocus() {
        super.onViewPagerFocus();

        OnyxApplication.trackView("Mode");
    }

    /**
     * Each flag is tested with a bitwise AND against the mask; Auto needs the Heat, Cool and
     * AutoEnabled bits all set, so a mask with Heat and Cool but no AutoEnabled leaves Auto
     * disabled. Off is not touched here.
     */
    @Override
    public void onModelUpdate(String property) {
        super.onModelUpdate(property);

        if (getModel() != null) {
            if (getModel().SysStg != null) {
                int sysStgMask = getModel().SysStg.datapoint.nValue().intValue();
                mHeatButton.setEnabled((UTTStatModel.SysStgEnum.SysStgHeat.getValue() & sysStgMask) > 0);
                mCoolButton.setEnabled((UTTStatModel.SysStgEnum.SysStgCool.getValue() & sysStgMask) > 0);
                mAutoButton.setEnabled(((UTTStatModel.SysStgEnum.SysStgHeat.getValue() & sysStgMask) > 0)
                        && ((UTTStatModel.SysStgEnum.SysStgCool.getValue() & sysStgMask) > 0)
                        && ((UTTStatModel.SysStgEnum.SysStgAutoEnabled.getValue() & sysStgMask) > 0));
                mEHeatButton.setEnabled((UTTStatModel.SysStgEnum.SysStgEHeat.getValue() & sysStgMask) > 0);
            }

            if (getModel().UsrMd1 != null) {
                int newMode = getModel().UsrMd1.datapoint.nValue().intValue();

                // Marks active the button whose index equals the pending choice, or the UsrMd1
                // value when nothing is pending; a value outside 0–4 marks none.
                for (int i = 0, ln = mButtons.size(); i < ln; i++) {
                    if (mSelectedMode != null) {
                        mButtons.get(i).setActive(mSelectedMode.intValue() == i);
                    } else {
                        mButtons.get(i).setActive(newMode == i);
                    }
                }
            }

            updatePresentationForUserRole();
        }
    }

    /**
     * The next onModelUpdate re-enables only the four buttons it derives from SysStg; Off keeps
     * this state.
     */
    public void showDisabled() {
        mOffButton.setEnabled(false);
        mHeatButton.setEnabled(false);
        mCoolButton.setEnabled(false);
        mAutoButton.setEnabled(false);
        mEHeatButton.setEnabled(false);
    }

    /**
     * Null only clears the pending choice without redrawing; an index is stored and redrawn at
     * once so the tapped button looks active before the device confirms.
     */
    void setSelectedButton(Number buttonIndex) {
        if (buttonIndex == null) {
            mSelectedMode = null;
        } else {
            mSelectedMode = buttonIndex;
            onModelUpdate(null);
        }
    }

    class ModeButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (getModel().UsrMd1 != null) {
                // The listener receives a child of the UIButton, so its parent is looked up; a
                // parent that is not one of the five gives -1, which the range check rejects.
                Number selectedIndex = mButtons.indexOf((UIButton) view.getParent());

                if ((selectedIndex.intValue() >= 0) && (selectedIndex.intValue() <= 4)) {
                    setSelectedButton(selectedIndex);

                    AylaDatapoint newMode = new AylaDatapoint();
                    newMode.nValue(selectedIndex);

                    getModel().setProperty(getModel().UsrMd1, newMode, new AylaHandler(DeviceModeFragment.this).setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            setSelectedButton(null);
                        }
                    }));
                }
            }
        }
    }
}
