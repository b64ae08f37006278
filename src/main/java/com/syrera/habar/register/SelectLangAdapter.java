/*
 * Shows each keyboard of a given list as a row with a caption and a checkbox, and keeps the set of
 * enabled keyboards in step with the user's taps. The enabled keyboards are read from
 * SharedPrefsHelper when the adapter is built. Each tap on a row flips its checkbox, logs an
 * analytics event and updates the shared enabled list. It then writes the whole list back to
 * SharedPrefsHelper and posts a LangCheckedEvent on the default EventBus.
 */
package com.syrera.habar.register;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syrera.habar.R;
import com.syrera.habar.events.AnalyticsService;
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames;
import com.syrera.habar.keyboard.Keyboards;
import com.syrera.habar.settings.LangCheckedEvent;
import com.syrera.habar.utils.SharedPrefsHelper;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

class SelectLangAdapter extends RecyclerView.Adapter<SelectLangAdapter.ViewHolder> {
    private List<Keyboards> list = new LinkedList<>();
    private List<Keyboards> enabledKeyboards = new LinkedList<>();

    SelectLangAdapter(List<Keyboards> list, OnLangSelectListener listener) {
        this.list = list;
        // Stored languages are strings of keyboard ordinals, so "3" becomes
        // Keyboards.Companion.fromOrdinal(3). Integer.valueOf throws NumberFormatException on a
        // non-numeric entry.
        for (String lang : SharedPrefsHelper.getInstance().getLanguages()) {
            enabledKeyboards.add(Keyboards.Companion.fromOrdinal(Integer.valueOf(lang)));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.adapter_lang_settings, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        final Keyboards model = list.get(i);
        viewHolder.caption.setText(model.getKeyboardName());
        // The holder remembers its current keyboard so that its click listener, which is set once
        // in the constructor, acts on whichever keyboard the recycled row now shows.
        viewHolder.keyboard = model;
        viewHolder.mRadio.setChecked(
                enabledKeyboards.contains(model)
        );

        // Russian and English keyboards are always on and cannot be toggled
        if (i == Keyboards.Russian.ordinal() || i == Keyboards.English.ordinal()) {
            viewHolder.mRadio.setEnabled(false);
            viewHolder.itemView.setClickable(false);
            viewHolder.caption.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.black70));
        } else {
            // Both branches set every property, because a recycled holder may still carry the
            // locked state of an earlier row.
            viewHolder.mRadio.setEnabled(true);
            viewHolder.itemView.setClickable(true);
            viewHolder.caption.setTextColor(ContextCompat.getColor(viewHolder.itemView.getContext(), R.color.black));
        }


    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnLangSelectListener {

    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.language_item_checkbox)
        CheckBox mRadio;
        @BindView(R.id.language_item_caption)
        TextView caption;

        public Keyboards keyboard;

        ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(view -> {
                // A tap anywhere on the row toggles the checkbox by hand, and the listener then
                // reads the new state to choose between adding and removing.
                mRadio.setChecked(!mRadio.isChecked());
                JSONObject params = new JSONObject();
                try {
                    params.put("\u0412\u0430\u0440\u0438\u0430\u043d\u0442 \u043a\u043b\u0430\u0432\u0438\u0430\u0442\u0443\u0440\u044b",
                            view.getContext().getString(keyboard.getKeyboardName()));
                } catch (JSONException e) {
                    // A JSONException here is only printed, and the event below is still logged
                    // with whatever params holds.
                    e.printStackTrace();
                }
                if (mRadio.isChecked()) {
                    AnalyticsService.Companion.logEvent(EventsNames.KEYBOARD_ADDING.getEventName(),
                            params);
                    enabledKeyboards.add(keyboard);
                } else {
                    AnalyticsService.Companion.logEvent(EventsNames.KEYBOARD_REMOVED.getEventName(), params);
                    enabledKeyboards.remove(keyboard);
                }
                SharedPrefsHelper.getInstance().saveLanguages(enabledKeyboards);
                LangCheckedEvent event = new LangCheckedEvent();
                // The event carries no data and only signals that the saved selection has just
                // been rewritten.
                EventBus.getDefault().post(event);
            });
        }
    }
}
