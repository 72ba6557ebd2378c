/*
 * Fragments that extend this flag their host BaseActivity as navigating before starting an
 * activity, so the host's onStop skips saving; the cast throws if the host is not a BaseActivity.
 */
package com.telvitix.monetal;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void startActivity(Intent intent) {
        ((BaseActivity) requireActivity()).goingToAnotherActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        ((BaseActivity) requireActivity()).goingToAnotherActivity = true;
        super.startActivity(intent, options);
    }
}
