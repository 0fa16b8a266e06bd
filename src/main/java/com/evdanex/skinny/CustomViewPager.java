/*
 * ViewPager whose swiping can be switched off. With paging disabled, both touch handlers return
 * false without calling the base class, so the pager neither intercepts nor consumes touches and
 * its children get them.
 */
package com.evdanex.skinny;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Exceptions from the base handler are swallowed, and the event then counts as handled
        // only while paging is enabled.
        try
        {
            return pagingEnabled && super.onTouchEvent(event);
        }
        catch (Exception e)
        {
            return pagingEnabled;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        try
        {
            return pagingEnabled && super.onInterceptTouchEvent(event);
        }
        catch (Exception e)
        {
            return pagingEnabled;
        }
    }

    public void setPagingEnabled(boolean enabled)
    {
        this.pagingEnabled = enabled;
    }
}
