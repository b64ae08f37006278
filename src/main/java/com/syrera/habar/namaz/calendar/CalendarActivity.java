/*
 * Shows a month calendar with the Umm al-Qura Hijri month and year in its header, and a fixed
 * table of Islamic holidays that is listed below the grid and underlined on it. initViews builds
 * the widget first and then fills the header and lists for today. After that, every month change
 * repeats the same header code and calls updateCalendarByHolidays. Hijri holiday dates come from
 * toMusCalendar in the Hijri year of the widget's current page, read through shownHijriYear, so
 * both the lists and the underlines follow the page being viewed.
 */
package com.syrera.habar.namaz.calendar;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.github.msarhan.ummalqura.calendar.UmmalquraCalendar;
import com.syrera.habar.R;
import com.syrera.habar.base.BaseActivity;
import com.syrera.habar.rest.models.Holiday;
import com.syrera.habar.rest.models.MuslimMonths;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.LineSpan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.Locale;

public class CalendarActivity extends BaseActivity {
    /**
     * Suffix placed after the Hijri year in the header, giving text in the form month name, year,
     * AH.
     */
    private final String HIJRI = "AH";

    @BindView(R.id.toolbar)
    LinearLayout toolbar;
    @BindView(R.id.imageView4)ImageView arrow;
    @BindView(R.id.calendar)MaterialCalendarView calendar;
    @BindView(R.id.calendarHeaderTextView)TextView headerCalendar;
    @BindView(R.id.calendarSubHeaderTextView)TextView subHeaderCalendar;
    @BindView(R.id.calendarHolidaysInMonth)TextView calendarHolidaysInMonth;
    @BindView(R.id.calendarHolidaysDaysWrapper)LinearLayout calendarHolidaysDaysWrapper;
    @BindView(R.id.calendarHolidaysInMonthWrapper)LinearLayout calendarHolidaysInMonthWrapper;

    /**
     * The previous and next buttons only page the widget; the month-changed listener set in
     * initCalendar then refreshes the headers and the holidays.
     */
    @OnClick(R.id.calendarPrev)
    public void onPrevClick() {
        calendar.goToPrevious();
    }

    @OnClick(R.id.calendarNext)
    public void onNextClick() {
        calendar.goToNext();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //status bar height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The status bar becomes translucent, so content draws beneath it, and the toolbar
            // gets a top margin equal to the status bar height to stay below it. The new params
            // replace the existing ones with wrap-content in both directions.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            param.setMargins(0, getStatusBarHeight(), 0, 0);
            toolbar.setLayoutParams(param);
        }

        // The back arrow just closes this activity.
        arrow.setOnClickListener(v -> finish());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void initViews() {
        // Order matters: initCalendar sets the widget's current date, and initHolidays reads that
        // date through shownHijriYear.
        initCalendar();
        initHolidays();

        // The subheader starts on the system date, with a two-digit day, full month name and
        // four-digit year in the default locale.
        subHeaderCalendar.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date()));
    }

    @Override
    protected int getResId() {
        return R.layout.activity_calendar;
    }

    @SuppressLint("StringFormatInvalid")
    private void initCalendar() {
        calendar.setHeaderTextAppearance(R.style.CalendarStyleHeader);
        calendar.setTopbarVisible(false);
        Date now = new Date();
        calendar.setCurrentDate(now);
        calendar.setTileHeightDp(32);

        // Today is not selected during setup but 700 ms later, through a posted Handler callback.
        new Handler().postDelayed(() -> calendar.setSelectedDate(now), 700);

        calendar.setWeekDayTextAppearance(R.style.CalendarStyleDay);
        calendar.setDateTextAppearance(R.style.CalendarStyleDay);
        // Weeks start on Monday; the state change takes effect on commit.
        calendar.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .commit();

        calendar.setOnDateChangedListener((widget, date, selected) -> subHeaderCalendar.setText(
                new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date.getDate())
        ));

        calendar.setOnMonthChangedListener((widget, date) -> {
            // The listener gets a date in the new month; selecting it moves the selection and
            // subheader onto that month before the holidays are rebuilt for it.
            calendar.setSelectedDate(date);
            subHeaderCalendar.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(date.getDate()));
            updateCalendarByHolidays(date.getDate());

            // From here on, calendar is this local UmmalquraCalendar, which shadows the widget
            // field. Its zero-based MONTH picks the MuslimMonths constant by position.
            UmmalquraCalendar calendar = new UmmalquraCalendar();
            calendar.setTime(date.getDate());
            headerCalendar.setText(String.format("%s %s %s",
                    getString(MuslimMonths.values()[calendar.get(Calendar.MONTH)].getMonthResId()),
                    calendar.get(Calendar.YEAR), HIJRI));
            calendarHolidaysInMonth.setText(String.format(getString(R.string.MuslimSelebrationsInMonthWithMonthName),
                    getString(MuslimMonths.values()[calendar.get(Calendar.MONTH)].getMonthResId())));
        });
    }

    private void initHolidays() {
        Date today = new Date();

        // Same header and section title as the month listener builds, but for today's Hijri month.
        UmmalquraCalendar muslimDate = new UmmalquraCalendar();
        muslimDate.setTime(today);
        headerCalendar.setText(String.format("%s %s %s",
                getString(MuslimMonths.values()[muslimDate.get(Calendar.MONTH)].getMonthResId()),
                muslimDate.get(Calendar.YEAR), HIJRI));
        calendarHolidaysInMonth.setText(String.format(getString(R.string.MuslimSelebrationsInMonthWithMonthName),
                getString(MuslimMonths.values()[muslimDate.get(Calendar.MONTH)].getMonthResId())));

        updateCalendarByHolidays(today);
    }

    /**
     * today may be any date in the month to show: its Hijri month decides which holidays count as
     * in-month, and its Hijri month and day decide which are past.
     */
    private void updateCalendarByHolidays(Date today) {
        UmmalquraCalendar currentMuslimDate = new UmmalquraCalendar();
        currentMuslimDate.setTime(today);
        // Old underlines and both lists are cleared first, so each month change replaces them
        // instead of adding to them.
        calendar.removeDecorators();

        LinkedList<Holiday> holidaysInMonth = new LinkedList<>();
        LinkedList<Holiday> allHolidays = new LinkedList<>();
        calendarHolidaysInMonthWrapper.removeAllViews();
        calendarHolidaysDaysWrapper.removeAllViews();

        // Each entry is name, Hijri day, Hijri month. The months go straight into
        // UmmalquraCalendar, so they are zero-based: 1, 8 is the first day of the ninth month.
        final Holiday[] holidays = new Holiday[]{
                new Holiday(getString(R.string.CalebrationNewYear), 1, 0),
                new Holiday(getString(R.string.CelebrationAshuraDay), 10, 0),
                new Holiday(getString(R.string.CelebrationMirageNight), 27, 6),
                new Holiday(getString(R.string.CelebrationBaraahNight), 15, 7),
                new Holiday(getString(R.string.CelebrationRamadan), 1, 8),
                new Holiday(getString(R.string.CelebrationEidalAdha), 1, 9),
                new Holiday(getString(R.string.CelebrationMaulidNabi), 12, 2),
                new Holiday(getString(R.string.CelebrationArafatDay), 9, 11),
                new Holiday(getString(R.string.CelebrationKurbanBayram), 10, 11)
        };

        for (Holiday holiday : holidays) {
            // The holiday is built in the shown Hijri year and only its month is compared. No day
            // in the table is above 27, so the month never rolls over.
            boolean isSameMonth = toMusCalendar(holiday.getMuslimDay(), holiday.getMuslimMonth(), shownHijriYear())
                    .get(Calendar.MONTH) == currentMuslimDate.get(Calendar.MONTH);
            if (isSameMonth) {
                holidaysInMonth.add(holiday);
            }
            allHolidays.add(holiday);
        }
        // Both lists follow Holiday.compareTo order before the past ones are rotated to the end.
        Collections.sort(holidaysInMonth);
        Collections.sort(allHolidays);
        replacePastHolidaysToEnd(allHolidays, currentMuslimDate);

        for (Holiday holiday : holidaysInMonth) {
            calendarHolidaysInMonthWrapper.addView(generateView(holiday));
            // One decorator for each in-month holiday, each holding its own holiday from the loop.
            calendar.addDecorator(new DayViewDecorator() {
                @Override
                public boolean shouldDecorate(CalendarDay day) {
                    UmmalquraCalendar muslimCalendar = new UmmalquraCalendar();
                    muslimCalendar.setTime(day.getDate());
                    UmmalquraCalendar muslimHoliday = toMusCalendar(holiday.getMuslimDay(), holiday.getMuslimMonth(),
                            shownHijriYear());
                    muslimHoliday.set(Calendar.YEAR, currentMuslimDate.get(Calendar.YEAR));
                    // The month and day-of-month fields decide whether a grid day is underlined.
                    return muslimCalendar.get(Calendar.MONTH) == muslimHoliday.get(Calendar.MONTH)
                            && muslimCalendar.get(Calendar.DATE) == muslimHoliday.get(Calendar.DATE);
                }

                @Override
                public void decorate(DayViewFacade view) {
                    view.addSpan(new LineSpan(6, ContextCompat.getColor(CalendarActivity.this, R.color.colorPrimary)));
                }
            });
        }

        // The lower list holds all nine holidays and begins with the first one that isPastDay does
        // not mark as past.
        for (Holiday holi : allHolidays) {
            calendarHolidaysDaysWrapper.addView(generateView(holi));
        }

        // The "in this month" title is hidden when no holiday falls in the shown Hijri month.
        calendarHolidaysInMonth.setVisibility(calendarHolidaysInMonthWrapper.getChildCount() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A holiday counts as past only when compareTo returns exactly -1 against a Holiday made from
     * today's Hijri day and zero-based month.
     */
    private boolean isPastDay(Holiday holiday, UmmalquraCalendar today) {
        final int month = today.get(Calendar.MONTH);
        final int day = today.get(Calendar.DAY_OF_MONTH);
        return holiday.compareTo(new Holiday(day, month)) == -1;
    }

    /**
     * Moves past holidays from the head to the tail one at a time and stops at the first one that
     * is not past. The loop runs at most size times, so a list in which every entry is past
     * finishes a full rotation and ends in its starting order.
     */
    private void replacePastHolidaysToEnd(LinkedList<Holiday> dates, UmmalquraCalendar today) {
        for (int i = 0; i < dates.size(); i++) {
            if (isPastDay(dates.getFirst(), today)) {
                dates.add(dates.pollFirst());
            } else {
                break;
            }
        }
    }

    private View generateView(Holiday holi) {
        // With a null parent, the root's layout_ attributes are not applied until the view is
        // added to a wrapper.
        View v = LayoutInflater.from(this).inflate(R.layout.item_calendar, null);
        TextView date = (TextView) v.findViewById(R.id.calendarItemDate);
        TextView dateMuslim = (TextView) v.findViewById(R.id.calendarItemMuslimDate);
        TextView name = (TextView) v.findViewById(R.id.calendarItemName);

        UmmalquraCalendar uc = toMusCalendar(holi.getMuslimDay(), holi.getMuslimMonth(),
                shownHijriYear());

        // The date of the widget's current page, not the system date.
        UmmalquraCalendar calendardTody = new UmmalquraCalendar();
        calendardTody.setTime(calendar.getCurrentDate().getDate());

        // A past holiday is shown in the next Hijri year. For example, New Year (day 1, month 0),
        // seen from month 8 of year Y, is labelled day 1 of Y+1. Here uc starts in the page's own
        // year, so the year test passes whenever isPastDay does.
        if (isPastDay(holi, calendardTody) && uc.get(Calendar.YEAR) <= calendardTody.get(Calendar.YEAR)) {
           uc.set(Calendar.YEAR, uc.get(Calendar.YEAR) + 1);
        }

        name.setText(holi.getName());
        // Hijri label: day number, month name, year, then a fixed literal suffix.
        dateMuslim.setText(String.format("%s %s %s \u0433. \u0410\u041d",
                uc.get(Calendar.DAY_OF_MONTH),
                getString(MuslimMonths.values()[uc.get(Calendar.MONTH)].getMonthResId()),
                uc.get(Calendar.YEAR)));
        // Gregorian date of the same instant, which is 23:00 on the Hijri day.
        date.setText(new SimpleDateFormat("dd MMM yyyy \u0433.", Locale.getDefault()).format(toGreg(uc)));

        return v;
    }

    /**
     * Returns the same instant as calendar.getTime(); the GregorianCalendar only carries it
     * across.
     */
    private Date toGreg(UmmalquraCalendar calendar) {
        GregorianCalendar calendarGreg = new GregorianCalendar();
        calendarGreg.setTime(calendar.getTime());
        return calendarGreg.getTime();
    }

    /**
     * The Hijri year of the month the calendar shows; the view itself counts Gregorian years.
     */
    private int shownHijriYear() {
        UmmalquraCalendar shown = new UmmalquraCalendar();
        shown.setTime(calendar.getCurrentDate().getDate());
        return shown.get(Calendar.YEAR);
    }

    /**
     * Builds the Hijri date at 23:00:00 on that day from a year, a zero-based month and a day. The
     * Integer arguments are unboxed, so a null argument throws NullPointerException.
     */
    private UmmalquraCalendar toMusCalendar(Integer day, Integer month, Integer year) {
        return  new UmmalquraCalendar(year, month,  day, 23, 0, 0);
    }
}
