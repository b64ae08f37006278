/*
 * Keeps three static tables, filled once by the static initializer and only read afterwards, that
 * map a class to the object Moxy needs for it: a presenter class to its ViewStateProvider, a view
 * class to its presenter binders, and a strategy class to one strategy instance. Moxy reaches
 * these tables only through the three static getters, and each lookup is by exact class. A class
 * missing from a table yields null.
 */
package com.arellomobile.mvp;

import com.arellomobile.mvp.viewstate.strategy.AddToEndSingleStrategy;
import com.arellomobile.mvp.viewstate.strategy.AddToEndStrategy;
import com.arellomobile.mvp.viewstate.strategy.OneExecutionStateStrategy;
import com.syrera.habar.azan.fragment.AzanListFragment;
import com.syrera.habar.azan.fragment.AzanListFragment$$PresentersBinder;
import com.syrera.habar.azan.fragment.NamazListFragment;
import com.syrera.habar.azan.fragment.NamazListFragment$$PresentersBinder;
import com.syrera.habar.azan.presenter.AzanListPresenter;
import com.syrera.habar.azan.presenter.AzanListPresenter$$ViewStateProvider;
import com.syrera.habar.azan.presenter.NamazListPresenter;
import com.syrera.habar.azan.presenter.NamazListPresenter$$ViewStateProvider;
import com.syrera.habar.calls.fragment.CallListFragment;
import com.syrera.habar.calls.fragment.CallListFragment$$PresentersBinder;
import com.syrera.habar.calls.presenter.CallListPresenter;
import com.syrera.habar.calls.presenter.CallListPresenter$$ViewStateProvider;
import com.syrera.habar.chat.image.SendImageConfirmActivity;
import com.syrera.habar.chat.image.SendImageConfirmActivity$$PresentersBinder;
import com.syrera.habar.chat.image.SendImageConfirmPresenter;
import com.syrera.habar.chat.image.SendImageConfirmPresenter$$ViewStateProvider;
import com.syrera.habar.location.LocationActivity;
import com.syrera.habar.location.LocationActivity$$PresentersBinder;
import com.syrera.habar.location.LocationPresenter;
import com.syrera.habar.location.LocationPresenter$$ViewStateProvider;
import com.syrera.habar.location.user.UsersLocationActivity;
import com.syrera.habar.location.user.UsersLocationActivity$$PresentersBinder;
import com.syrera.habar.location.user.UsersLocationPresenter;
import com.syrera.habar.location.user.UsersLocationPresenter$$ViewStateProvider;
import com.syrera.habar.location.user_filter.UserFilterActivity;
import com.syrera.habar.location.user_filter.UserFilterActivity$$PresentersBinder;
import com.syrera.habar.location.user_filter.UserFilterPresenter;
import com.syrera.habar.location.user_filter.UserFilterPresenter$$ViewStateProvider;
import com.syrera.habar.location.user_settings.UserSettingLocationActivity;
import com.syrera.habar.location.user_settings.UserSettingLocationActivity$$PresentersBinder;
import com.syrera.habar.location.user_settings.UserSettingLocationPresenter;
import com.syrera.habar.location.user_settings.UserSettingLocationPresenter$$ViewStateProvider;
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity;
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity$$PresentersBinder;
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListPresenter;
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListPresenter$$ViewStateProvider;
import com.syrera.habar.search.SearchActivity;
import com.syrera.habar.search.SearchActivity$$PresentersBinder;
import com.syrera.habar.search.SearchPresenter;
import com.syrera.habar.search.SearchPresenter$$ViewStateProvider;
import com.syrera.habar.share.in.ShareInActivity;
import com.syrera.habar.share.in.ShareInActivity$$PresentersBinder;
import com.syrera.habar.share.in.ShareInPresenter;
import com.syrera.habar.share.in.ShareInPresenter$$ViewStateProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The lookup Moxy makes for the app's presenters and views: each @InjectViewState presenter gets
 * a new view state from its provider, each class with @InjectPresenter fields gets its binders,
 * and each state strategy the view states name is shared as one instance.
 */
public final class MoxyReflector {

    /**
     * Keyed by the exact presenter class; a subclass of a listed presenter finds no entry here.
     */
    private static final Map<Class<?>, ViewStateProvider> sViewStateProviders = new HashMap<>();
    /**
     * Keyed by the activity or fragment class that declares the fields; each value lists exactly
     * one binder, since a class's binder covers only its own fields.
     */
    private static final Map<Class<?>, List<Object>> sPresenterBinders = new HashMap<>();
    /**
     * Every caller asking for the same strategy class gets the same object, because each class is
     * instantiated once here.
     */
    private static final Map<Class<?>, Object> sStrategies = new HashMap<>();

    static {
        // One provider object per presenter, created when this class loads, before any presenter
        // exists.
        sViewStateProviders.put(AzanListPresenter.class, new AzanListPresenter$$ViewStateProvider());
        sViewStateProviders.put(NamazListPresenter.class, new NamazListPresenter$$ViewStateProvider());
        sViewStateProviders.put(CallListPresenter.class, new CallListPresenter$$ViewStateProvider());
        sViewStateProviders.put(SendImageConfirmPresenter.class, new SendImageConfirmPresenter$$ViewStateProvider());
        sViewStateProviders.put(LocationPresenter.class, new LocationPresenter$$ViewStateProvider());
        sViewStateProviders.put(UsersLocationPresenter.class, new UsersLocationPresenter$$ViewStateProvider());
        sViewStateProviders.put(UserFilterPresenter.class, new UserFilterPresenter$$ViewStateProvider());
        sViewStateProviders.put(UserSettingLocationPresenter.class, new UserSettingLocationPresenter$$ViewStateProvider());
        sViewStateProviders.put(ChatSettingsAccessListPresenter.class, new ChatSettingsAccessListPresenter$$ViewStateProvider());
        sViewStateProviders.put(SearchPresenter.class, new SearchPresenter$$ViewStateProvider());
        sViewStateProviders.put(ShareInPresenter.class, new ShareInPresenter$$ViewStateProvider());

        // singletonList gives a fixed-size, unmodifiable list, so a caller cannot add or remove
        // binders in the shared entry.
        sPresenterBinders.put(AzanListFragment.class, Collections.<Object>singletonList(new AzanListFragment$$PresentersBinder()));
        sPresenterBinders.put(NamazListFragment.class, Collections.<Object>singletonList(new NamazListFragment$$PresentersBinder()));
        sPresenterBinders.put(CallListFragment.class, Collections.<Object>singletonList(new CallListFragment$$PresentersBinder()));
        sPresenterBinders.put(SendImageConfirmActivity.class, Collections.<Object>singletonList(new SendImageConfirmActivity$$PresentersBinder()));
        sPresenterBinders.put(LocationActivity.class, Collections.<Object>singletonList(new LocationActivity$$PresentersBinder()));
        sPresenterBinders.put(UsersLocationActivity.class, Collections.<Object>singletonList(new UsersLocationActivity$$PresentersBinder()));
        sPresenterBinders.put(UserFilterActivity.class, Collections.<Object>singletonList(new UserFilterActivity$$PresentersBinder()));
        sPresenterBinders.put(UserSettingLocationActivity.class, Collections.<Object>singletonList(new UserSettingLocationActivity$$PresentersBinder()));
        sPresenterBinders.put(ChatSettingsAccessListActivity.class, Collections.<Object>singletonList(new ChatSettingsAccessListActivity$$PresentersBinder()));
        sPresenterBinders.put(SearchActivity.class, Collections.<Object>singletonList(new SearchActivity$$PresentersBinder()));
        sPresenterBinders.put(ShareInActivity.class, Collections.<Object>singletonList(new ShareInActivity$$PresentersBinder()));

        // Only these three strategies are registered; asking for any other strategy class gives
        // null from getStrategy.
        sStrategies.put(AddToEndStrategy.class, new AddToEndStrategy());
        sStrategies.put(AddToEndSingleStrategy.class, new AddToEndSingleStrategy());
        sStrategies.put(OneExecutionStateStrategy.class, new OneExecutionStateStrategy());
    }

    /** A new view state for the presenter, or null if the presenter has none. */
    public static Object getViewState(Class<?> presenterClass) {
        // A plain map lookup, so for example getViewState(SearchPresenter.class) finds the
        // SearchPresenter provider, while a class that was never registered gives null.
        ViewStateProvider provider = sViewStateProviders.get(presenterClass);
        // The provider is shared, but getViewState is called again on every request rather than
        // being cached here.
        return provider == null ? null : provider.getViewState();
    }

    /** The binders of the class's own @InjectPresenter fields, or null; Moxy then tries the superclass. */
    public static List<Object> getPresenterBinders(Class<?> delegated) {
        // Hands out the stored list itself rather than a copy; for example BaseActivity has no
        // entry, so the result is null.
        return sPresenterBinders.get(delegated);
    }

    /**
     * For example getStrategy(AddToEndStrategy.class) returns the one instance put in the map
     * during class loading.
     */
    public static Object getStrategy(Class<?> strategyClass) {
        return sStrategies.get(strategyClass);
    }
}
