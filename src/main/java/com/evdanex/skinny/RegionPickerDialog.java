/*
 * Dark dialog with a wheel of sixteen New Zealand region names. OK reports the chosen region to
 * the PageListener as a 1-based number, and Cancel only closes. The listener and current region
 * have to be set before the dialog is created, because onCreateDialog reads selectedRegion once.
 */
package com.evdanex.skinny;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class RegionPickerDialog extends DialogFragment {
    NumberPicker regionPicker;
    /**
     * Held 0-based as the picker index, because setSelectedRegion subtracts 1 from the 1-based
     * region.
     */
    int selectedRegion = 0;
    String title = "Select Region";

    private PageListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null) {
                                    // Picker values run from 0 to 15, so the listener receives 1
                                    // to 16. Choosing "Auckland" (index 1) sends 2.
                                    listener.onRegionSelected(regionPicker.getValue() + 1);
                                }
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
        if (getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.region_fragment, null);
            builder.setView(dialogView);

            regionPicker = (NumberPicker)dialogView.findViewById(R.id.npRegion);

            regionPicker.setMinValue(0);
            regionPicker.setMaxValue(15);
            regionPicker.setWrapSelectorWheel(false);
            regionPicker.setDisplayedValues(new String[]{"Northland", "Auckland", "Waikato", "Bay of Plenty", "Gisborne", "Hawke's Bay", "Taranaki", "Manawatu", "Wellington", "Tasman", "Nelson", "Marlborough", "West Coast", "Canterbury", "Otago", "Southland"});
            // Index 0 is also the picker's default, so skipping it still shows Northland. A region
            // of 0 or less given to setSelectedRegion leaves that default.
            if (selectedRegion > 0) {
                regionPicker.setValue(selectedRegion);
            }
        }
        return builder.create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The builder sets no title, so this is where the dialog gets one.
        getDialog().setTitle(this.title);
        return super.onCreateView(inflater, container, savedInstance);
    }

    public void setRegionListener(PageListener listener) {
        this.listener = listener;
    }

    public void setSelectedRegion(int region) {
        this.selectedRegion = region - 1;
    }

}
