/*
 * The base of each widget's controller. The constructor makes a private location model; start
 * selects the location from the saved entry and loads its weather, invalidate redraws, and dispose
 * frees the models once. The flags set by the setters decide whether a missing entry is saved,
 * whether a redraw reaches the launcher, and which settings and sizes are read. start and dispose
 * each act only once, and isReady is true only between them.
 */
package yo.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import rs.lib.mp.event.EventDispatcher;
import sizing.WidgetSizes;
import widgetcontroller.RefreshableWidgetController;
import yo.activity.MainActivity;
import yo.host.HostApp;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationId;
import yo.lib.mp.model.location.moment.MomentModel;

/**
 * Controller of one home-screen widget: it keeps the model of the widget's location (weather and
 * moment) and draws the widget's RemoteViews into the launcher. Subclasses build the views. With
 * updates off or in preview mode (the configuration screen) nothing goes to the launcher: a
 * redraw is only told through onChange.
 */
public abstract class WidgetController implements RefreshableWidgetController {
    protected final Context context;
    /**
     * Each controller builds its own Location and MomentModel under instanceName, so widgets don't
     * share selection state.
     */
    protected WidgetControllerModel model;
    public final EventDispatcher onChange = new EventDispatcher();

    private final WidgetHost host;
    private final String instanceName;
    /**
     * When null, getPreferences falls back to the saved settings.
     */
    private WidgetPreferences widgetInfos;
    /**
     * When null, getAppWidgetOptions asks the launcher.
     */
    private WidgetSizes widgetOptions;
    private boolean updatesEnabled = true;
    /**
     * Read only by start, so it must be set before start to keep a missing entry from being saved.
     */
    private boolean saveEnabled = true;
    private boolean previewMode;
    private boolean started;
    private boolean disposed;

    public WidgetController(Context context, WidgetHost host, String instanceName) {
        this.context = context;
        this.host = host;
        this.instanceName = instanceName;
        Location location = new Location(YoModel.INSTANCE.getLocationManager(), instanceName);
        model = new WidgetControllerModel(location, new MomentModel(location, instanceName));
    }

    /**
     * Selects the widget's location and loads its weather. A widget with no saved entry shows the
     * home; with saving on, the entry is added to the saved settings.
     */
    public void start() {
        // A disposed controller can't be started again, and a second start does nothing.
        if (started || disposed) return;
        started = true;
        WidgetInfo info = getPreferences().findById(getWidgetId());
        // With no entry the widget shows HOME; the entry is written to the saved settings only if
        // saving is on.
        if (info == null) {
            info = new WidgetInfo(getWidgetId(), host.getProviderType(), LocationId.HOME);
            if (saveEnabled) {
                WidgetModel widgetModel = HostApp.getInstance().getWidgetModel();
                widgetModel.getWidgetInfos().add(info);
                widgetModel.save();
            }
        }
        // The location is selected before doStart, so subclasses see it, and the weather is loaded
        // after.
        model.getLocation().select(info.getLocationId());
        doStart();
        model.getLocation().weather.loadWeather(false, 0L, false);
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        // doDispose runs first, while the listeners and models still exist for the subclass.
        doDispose();
        onChange.removeAllListeners();
        model.getWeather().dispose();
        model.getLocation().dispose();
    }

    /**
     * Redraws the widget now: into the launcher, unless updates are off or this is a preview.
     */
    public void invalidate() {
        // Before start or after dispose, nothing is drawn and onChange isn't fired.
        if (!isReady()) return;
        if (updatesEnabled && !previewMode) doUpdateRemoteViews();
        // onChange fires even when the launcher isn't updated, which is how a preview learns it
        // should redraw.
        onChange.dispatch(this);
    }

    @Override
    public void refresh() {
        invalidate();
    }

    public boolean isReady() {
        return started && !disposed;
    }

    /**
     * Selects the location that the widget's saved entry names.
     */
    public void updateLocation() {
        WidgetInfo info = getPreferences().findById(getWidgetId());
        // A missing entry selects HOME, but unlike start, nothing is saved.
        model.getLocation().select(info != null ? info.getLocationId() : LocationId.HOME);
    }

    public void reloadLocation() {
        updateLocation();
        model.getLocation().weather.loadWeather(false, 0L, false);
    }

    /**
     * The widget's sizes: those set by setWidgetOptions, else what the launcher reports.
     */
    public Bundle getAppWidgetOptions() {
        // Sizes set with setWidgetOptions take precedence over the launcher's.
        if (widgetOptions != null) return widgetOptions.getOptions();
        return AppWidgetManager.getInstance(context).getAppWidgetOptions(getWidgetId());
    }

    public void onOptionsChanged(Bundle options) {
    }

    public void onIntent(Intent intent) {
    }

    protected void doStart() {
    }

    protected void doDispose() {
    }

    protected void doUpdateRemoteViews() {
    }

    public abstract RemoteViews buildRemoteViews();

    public RemoteViews createRemoteViews() {
        return buildRemoteViews();
    }

    /**
     * Text in the chosen colour; the device theme keeps the layout's own colours.
     */
    protected void styleTextView(RemoteViews remoteViews, int viewId) {
        WidgetPreferences preferences = getPreferences();
        // Under the device theme no colour is set, so the layout's own colours stay.
        if (preferences.theme != WidgetPreferences.Theme.THEME_DEVICE) {
            remoteViews.setTextColor(viewId, preferences.getTextColor());
        }
    }

    /**
     * A click on the widget opens the program.
     */
    public PendingIntent createClickPendingIntent() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget id is the request code, so each widget has its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of making another, and
        // FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(context, getWidgetId(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public String getLogTag() {
        // For example, an instanceName of "clock" with widget id 42 gives "clock#42".
        return instanceName + "#" + getWidgetId();
    }

    /**
     * The settings set by setWidgetInfos, else the saved ones.
     */
    public WidgetPreferences getPreferences() {
        // start, updateLocation and styleTextView all read through this, so settings set here
        // apply to all of them.
        return widgetInfos != null ? widgetInfos : HostApp.getInstance().getWidgetModel().getWidgetInfos();
    }

    public void setWidgetInfos(WidgetPreferences value) {
        widgetInfos = value;
    }

    public void setWidgetOptions(WidgetSizes value) {
        widgetOptions = value;
    }

    /**
     * Read on each invalidate, so a change applies from the next redraw.
     */
    public void setUpdatesEnabled(boolean value) {
        updatesEnabled = value;
    }

    public void setSaveEnabled(boolean value) {
        saveEnabled = value;
    }

    public void setPreviewMode(boolean value) {
        previewMode = value;
    }

    public WidgetHost getHost() {
        return host;
    }

    public int getWidgetId() {
        return host.getWidgetId();
    }

    public WidgetControllerModel getModel() {
        return model;
    }
}
