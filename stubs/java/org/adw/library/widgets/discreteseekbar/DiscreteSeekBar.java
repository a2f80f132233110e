// Stand-in for the DiscreteSeekBar library (no registry serves it): Android's own SeekBar, which
// has the min, max and progress the callers set and read.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
