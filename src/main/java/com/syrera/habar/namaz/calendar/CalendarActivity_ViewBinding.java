/*
 * Connects CalendarActivity's bound fields and click handlers to views found under a root view,
 * and clears them again on unbind. The constructor looks up each field by id and fails on a
 * missing or wrongly typed view. It then sets debounced listeners on the previous and next buttons
 * that call onPrevClick and onNextClick. Those two views are kept in fields so unbind can remove
 * their listeners; unbind also nulls every field and may run only once.
 */
package com.syrera.habar.namaz.calendar;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class CalendarActivity_ViewBinding implements Unbinder {
  private CalendarActivity target;

  private View view2131820772;

  private View view2131820775;

  @UiThread
  public CalendarActivity_ViewBinding(CalendarActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set
    // for the required lookups to succeed.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CalendarActivity_ViewBinding(final CalendarActivity target, View source) {
    this.target = target;

    View view;
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", LinearLayout.class);
    target.arrow = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.imageView4, "field 'arrow'", ImageView.class);
    target.calendar = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendar, "field 'calendar'", MaterialCalendarView.class);
    target.headerCalendar = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendarHeaderTextView, "field 'headerCalendar'", TextView.class);
    target.subHeaderCalendar = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendarSubHeaderTextView, "field 'subHeaderCalendar'", TextView.class);
    target.calendarHolidaysInMonth = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendarHolidaysInMonth, "field 'calendarHolidaysInMonth'", TextView.class);
    target.calendarHolidaysDaysWrapper = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendarHolidaysDaysWrapper, "field 'calendarHolidaysDaysWrapper'", LinearLayout.class);
    target.calendarHolidaysInMonthWrapper = Utils.findRequiredViewAsType(source, com.syrera.habar.R.id.calendarHolidaysInMonthWrapper, "field 'calendarHolidaysInMonthWrapper'", LinearLayout.class);
    view = Utils.findRequiredView(source, com.syrera.habar.R.id.calendarPrev, "method 'onPrevClick'");
    view2131820772 = view;
    // The debouncing listener drops a further click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPrevClick();
      }
    });
    view = Utils.findRequiredView(source, com.syrera.habar.R.id.calendarNext, "method 'onNextClick'");
    view2131820775 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CalendarActivity target = this.target;
    // A second unbind throws, because target is nulled on the first one.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.toolbar = null;
    target.arrow = null;
    target.calendar = null;
    target.headerCalendar = null;
    target.subHeaderCalendar = null;
    target.calendarHolidaysInMonth = null;
    target.calendarHolidaysDaysWrapper = null;
    target.calendarHolidaysInMonthWrapper = null;

    // Removing the listeners drops the buttons' references back to the activity.
    view2131820772.setOnClickListener(null);
    view2131820772 = null;
    view2131820775.setOnClickListener(null);
    view2131820775 = null;
  }
}
