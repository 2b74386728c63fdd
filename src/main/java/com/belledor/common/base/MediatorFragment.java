package com.belledor.common.base;

import android.support.v4.app.Fragment;

/**
 * Base of the library's fragments.
 */
public class MediatorFragment extends Fragment {
}
