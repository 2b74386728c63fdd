/*
 * Supplies the view for a mediator fragment by inflating a fixed dialog layout.
 */
package com.belledor.common.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belledor.common.R;
import com.belledor.common.base.MediatorFragment;

public class DialogFragment extends MediatorFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching to the container to the fragment, which adds the returned
        // view itself.
        return inflater.inflate(R.layout.mediator_layout_dialog, container, false);
    }

}
