/*
 * Builds a title bar by inflating top_header into this RelativeLayout and reading an icon and
 * title from the CommonHeaderView attributes. initViews looks up the back icon, progress bar,
 * title, arrow and switch views, caps the title width at three fifths of the screen, and routes
 * clicks on the icon, the load_ll container and the switch to one shared listener. The public
 * setters change the title text, the progress bar and the arrow and switch visibility after
 * construction, and clicks are ignored while no listener is set.
 */
package com.pridelix.phonehelper.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pridelix.phonehelper.R;

public class TopHeaderView extends RelativeLayout
{
    private ImageView backView;
    private ImageView switchView;
    private TextView titleView;
    private ImageView arrowView;
    private ProgressBar progressBar;
    private Drawable icon;
    private String title;
    private LinearLayout ll;
    /**
     * Read only by setTitleCenter and never changed in this class, so that method always centers
     * the title container.
     */
    private boolean center = true;
    /**
     * Checked at click time, so the listener can be set or replaced at any point after
     * construction.
     */
    private onHeaderClickListener listener = null;

    public interface onHeaderClickListener
    {
        public void onIconClick(View view);

        public void onTitleClick(View view);

        public void onSwitchClick(View view);
    }

    public TopHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initViews(context, attrs);
    }

    public TopHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews(context, attrs);
    }

    /**
     * Passing null attributes leaves the icon and title unset, so the back view starts with no
     * image and the title with no text.
     */
    public TopHeaderView(Context context)
    {
        super(context);
        initViews(context, null);
    }

    public void setTitleCenter()
    {
        // FrameLayout params only take effect if ll's parent is a FrameLayout.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Centers the title container both ways when center is set, otherwise aligns it left and
        // centers it vertically.
        if (center)
        {
            lp.gravity = Gravity.CENTER;
        } else
        {
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        }
        ll.setLayoutParams(lp);
    }

    private void initViews(Context context, AttributeSet attributeSet)
    {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root adds the layout's views as children of this view, which
        // must happen before any findViewById below.
        inflater.inflate(R.layout.top_header, this);

        if (attributeSet != null)
        {
            TypedArray ta =
                    context.obtainStyledAttributes(attributeSet, R.styleable.CommonHeaderView);

            icon = ta.getDrawable(R.styleable.CommonHeaderView_icon);

            title = ta.getString(R.styleable.CommonHeaderView_title);

            ta.recycle();
        }

        // back object
        backView = (ImageView) findViewById(R.id.back_iv);
        backView.setImageDrawable(icon);

        // progress object
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        progressBar.setVisibility(View.GONE);

        // title object
        titleView = (TextView) findViewById(R.id.title_tv);
        // Example: a 1080 px wide screen caps the title at 1080 * 3 / 5 = 648 px, after which the
        // text view handles the overflow.
        setTitleWidth();
        titleView.setText(title);

        // arrow object
        arrowView = (ImageView) findViewById(R.id.arrow_iv);

        // setup image listener
        backView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onIconClick(v);
            }
        });

        // setup text listener
        ll = (LinearLayout) findViewById(R.id.load_ll);
        // The click is set on the load_ll container, so a tap anywhere on it reports onTitleClick.
        ll.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onTitleClick(v);
            }
        });
        switchView = (ImageView) findViewById(R.id.switch_iv);
        switchView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onSwitchClick(v);
            }
        });
    }

    private void setTitleWidth()
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Integer math multiplies before dividing, so no precision is lost to an early division.
        int maxWidth = screenWidth * 3 / 5;
        titleView.setMaxWidth(maxWidth);
    }

    public void setTitle(String title, boolean reloadable)
    {
        if (titleView != null)
        {
            titleView.setText(title);
        }
        // A reloadable title shows the progress bar next to it; otherwise the bar is hidden.
        progressBar.setVisibility(reloadable ? View.VISIBLE : View.GONE);
    }

    public void setTitle(String title)
    {
        // Always hides the progress bar.
        setTitle(title, false);
    }

    public void setArrowVisible(int visibility)
    {
        // Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
        if (arrowView != null)
            arrowView.setVisibility(visibility);
    }

    public void setSwitchVisible(int visibility)
    {
        if (switchView != null)
        {
            switchView.setVisibility(visibility);
        }
    }

    public String getTitle()
    {
        // Returns an empty string instead of null when the title view is absent.
        return (titleView != null) ? titleView.getText().toString() : "";
    }

    public void setOnHeaderClickListener(onHeaderClickListener l)
    {
        this.listener = l;
    }
}
