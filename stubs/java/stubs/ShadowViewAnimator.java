package stubs;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the TV's ViewAnimator. Robolectric 4.18.1's own shadow counts the shown child
 * apart from the framework's field that ViewSwitcher.getNextView() reads, so every second
 * TextSwitcher.setText() filled the hidden child and showed a blank one. robolectric.properties
 * puts this one in its place: the framework's code runs.
 */
@Implements(ViewAnimator.class)
public class ShadowViewAnimator extends ShadowViewGroup {
}
