/*
 * Shows and toggles a device's fan setting for occupied and unoccupied periods, both packed into
 * one integer read from the model's FanStg1 property. onResume binds the two buttons and pulls the
 * current value through onModelUpdate. A click rewrites one part of fanStg, redraws both labels
 * and writes the whole value back through updateModel. The shared mIsUpdating flag is raised by a
 * click and cleared only by the write's success or error callback. While it is set, further clicks
 * and incoming model updates are both ignored, so a pending local edit is not overwritten.
 */
package com.rensadex.OnyxCML.Controllers.ProgrammableFan;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mitenia.aaml.AylaDatapoint;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.AylaRunnable;
import com.rensadex.Onyx.DeviceFragmentAbstract;
import com.rensadex.Onyx.OnyxApplication;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UIButton;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.lang.ref.WeakReference;

public class UTCMLProgrammableFanFragment extends DeviceFragmentAbstract
{
	protected UIButton mOFanButton;
	protected UIButton mUFanButton;

	/**
	 * Local copy of the FanStg1 value; the occupied and unoccupied settings sit in separate bits
	 * and are edited independently by the masks in FanClick.
	 */
	int fanStg;
	boolean mIsUpdating = false;

	public UTCMLProgrammableFanFragment()
	{
		super();
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.programmable_fan_fragment, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		OnyxApplication.trackView("Fan Setpoints");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Views and listeners are bound here rather than at creation, so each resume binds them
		// again; with no view, nothing is done.
		if ( getView() != null )
		{
			ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
			if ( actionBar != null )
			{
				actionBar.setDisplayShowCustomEnabled(false);
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setTitle(R.string.device_fan_actionbar_title);
			}

			// Initialize display
			mOFanButton = (UIButton) getView().findViewById(R.id.occupied_button);
			mUFanButton = (UIButton) getView().findViewById(R.id.unoccupied_button);

			mOFanButton.setOnClickListener(new FanClick(mOFanButton));
			mUFanButton.setOnClickListener(new FanClick(mUFanButton));

			// Make sure view is caught up with model
			onModelUpdate(null);
		}
	}

	private class FanClick implements View.OnClickListener
	{
		/**
		 * Holds the clicked button weakly; a cleared reference, or any button other than
		 * mOFanButton, falls through to the unoccupied branch.
		 */
		WeakReference<View> mView;

		public FanClick(View view)
		{
			mView = new WeakReference<View>(view);
		}

		@Override public void onClick(View v)
		{
			if (!mIsUpdating)
			{
				mIsUpdating = true;

				if (mView.get() != null && mView.get().equals(mOFanButton) )
				{
					if ( isFanOccupiedAuto() )
					{
						// Keeps only the bits under mask 0x0C and ORs in the new occupied value;
						// with the demo value 22, 22 & 0x0C = 4 survives.
						fanStg = (fanStg & 0x0000000C) | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedOn.getValue();
					}
					else
					{
						fanStg = (fanStg & 0x0000000C) | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue();
					}
				}
				else
				{
					if ( isFanUnoccupiedAuto() )
					{
						// Mirror of the occupied case: keeps the bits under mask 0x03 and replaces
						// the unoccupied part.
						fanStg = (fanStg & 0x00000003) | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedOn.getValue();
					}
					else
					{
						fanStg = (fanStg & 0x00000003) | UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue();
					}
				}

				// Labels are redrawn from the local value before the write, so the button changes
				// without waiting for the device.
				updatePresentation();
				updateModel();
			}
		}
	}

	private void setButtonsEnabled(boolean enabled)
	{
		mOFanButton.setEnabled(enabled);
		mUFanButton.setEnabled(enabled);
	}

	private boolean isFanOccupiedAuto()
	{
		// True when any bit of the OccupiedAuto value is set in fanStg; otherwise the button reads
		// ON.
		return ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgOccupiedAuto.getValue()) > 0);
	}

	private boolean isFanUnoccupiedAuto()
	{
		return ((fanStg & UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgUnoccupiedAuto.getValue()) > 0);
	}

	@Override
	public void onModelUpdate(String action)
	{
		if ( !mIsUpdating )
		{
			// The device value is read only when no local write is pending.
			fanStg = getModel().FanStg1.datapoint.nValue().intValue();
			updatePresentation();
			updatePresentationForUserRole();
		}
	}

	public void updatePresentation()
	{
		// Both buttons are disabled only when the whole value equals the Invalid marker.
		setButtonsEnabled(fanStg != UTCMLTStatModel.UTCMLFanStg.UTCMLFanStgInvalid.getValue());
		if ( isFanOccupiedAuto() )
		{
			mOFanButton.setText("AUTO");
		}
		else
		{
			mOFanButton.setText("ON");
		}

		if ( isFanUnoccupiedAuto() )
		{
			mUFanButton.setText("AUTO");
		}
		else
		{
			mUFanButton.setText("ON");
		}
	}

	public void updateModel()
	{
		AylaDatapoint datapoint;

		// Set here as well, so a direct call also blocks model refreshes; both callbacks clear it,
		// so a failed write does not leave clicks locked.
		mIsUpdating = true;

		datapoint = new AylaDatapoint();
		datapoint.nValue(Integer.valueOf(fanStg));
		getModel().setProperty(getModel().FanStg1, datapoint, new AylaHandler(this).setOnSuccess(new AylaRunnable()
		{
			@Override public void run()
			{
				mIsUpdating = false;
			}
		}).setOnError(new AylaRunnable()
		{
			@Override public void run()
			{
				mIsUpdating = false;
			}
		}));
	}
}
