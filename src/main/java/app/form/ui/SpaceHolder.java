package app.form.ui;

import android.view.View;
import android.widget.LinearLayout;

import com.zalretix.digitalclipboard.R;

import app.form.CounterWidget;
import app.form.Widget;
import app.util.AppUtils;

public class SpaceHolder extends WidgetViewHolder {

    private LinearLayout spaceView;

    public SpaceHolder(View itemView, boolean editable) {
        super(itemView, editable);
        spaceView = itemView.findViewById( R.id.space );
    }

    /**
     * Data must be a CounterWidget. Its height, in pixels, becomes the top padding
     * that forms the gap.
     */
    @Override public void bind(Widget data) {
        CounterWidget counterWidget = (CounterWidget)data;
        spaceView.setPadding(0, counterWidget.getHeight(),0,0);
    }

    /**
     * A spacer has nothing to focus.
     */
    @Override
    public void requestFocus() {

    }
}
