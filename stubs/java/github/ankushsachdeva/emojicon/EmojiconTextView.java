// Stand-in for the emojicon library's EmojiconTextView (no registry serves it here): a plain
// TextView, so the layouts that name it inflate and show their text.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
