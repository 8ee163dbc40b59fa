package de.galvodor.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the central controlling interface of the SDK. Most interaction with bands will happen
 * using an instance of this class. After releasing the engine, a new one has to be created before
 * further use.
 * 
 */
public class Engine {
    
    static {
        // The native library has to be loaded before any InternalEngine is created or used by this
        // class.
        SDK.loadLibrary();
    }
    
    InternalEngine underlying;
    
    @Nonnull
    final Handler mainHandler;
    
    /**
     * The empty string means "no current band". Every no-argument overload checks for it or
     * forwards it as is.
     */
    private String mBand = "";
    
    /**
     * Boxed Boolean. Passing null to setSingleBandMode makes connect and the connection listener
     * throw when they unbox it.
     */
    private Boolean mSingleBandMode = true;

    public Boolean isSingleBandMode()
    {
        return mSingleBandMode;
    }

    public void setSingleBandMode(Boolean singleBandMode)
    {
        this.mSingleBandMode = singleBandMode;
    }

    /**
     * Maps each public listener to the adapter handed to the native engine. This is needed so
     * unregistering can pass the exact adapter object that was registered. Weak keys let the map
     * entry disappear once the caller drops its listener. Whether the native side still holds the
     * adapter is not decided here.
     */
    private final WeakHashMap<de.galvodor.gesture.multi.OnActivationStateChangeListener, OnActivationStateChangeListenerAdapter> mActivationStateListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnButtonPressedListener, OnButtonPressedListenerAdapter> mButtonPressedListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnBatteryChangeListener, OnBatteryChangeListenerAdapter> mBatteryListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnStreamQualityChangeListener, OnStreamQualityChangeListenerAdapter> mStreamQualityListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnHandednessChangeListener, OnHandednessChangeListenerAdapter> mHandednessListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnConnectionStateChangeListener, OnConnectionStateChangeListenerAdapter> mConnectionStateListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnGestureListener, OnGestureListenerAdapter> mGestureListeners = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.multi.OnAirmouseEventListener, OnAirmouseEventListenerAdapter> mAirmouseListeners = new WeakHashMap<>();

    /**
     * The same bookkeeping for the single band listener interfaces. It is kept in separate maps
     * because the two interface families are distinct key types with different adapter classes.
     */
    private final WeakHashMap<de.galvodor.gesture.OnActivationStateChangeListener, OnActivationStateChangeListenerAdapterSingle> mActivationStateListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnButtonPressedListener, OnButtonPressedListenerAdapterSingle> mButtonPressedListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnBatteryChangeListener, OnBatteryChangeListenerAdapterSingle> mBatteryListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnStreamQualityChangeListener, OnStreamQualityChangeListenerAdapterSingle> mStreamQualityListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnHandednessChangeListener, OnHandednessChangeListenerAdapterSingle> mHandednessListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnConnectionStateChangeListener, OnConnectionStateChangeListenerAdapterSingle> mConnectionStateListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnGestureListener, OnGestureListenerAdapterSingle> mGestureListenersSingle = new WeakHashMap<>();
    private final WeakHashMap<de.galvodor.gesture.OnAirmouseEventListener, OnAirmouseEventListenerAdapterSingle> mAirmouseListenersSingle = new WeakHashMap<>();
    
    Engine(@Nonnull InternalEngine underlying){
        this.underlying = underlying;
        // Adapters post callbacks through this handler, so user listeners run on the main thread
        // whatever thread the native engine reports from.
        mainHandler = new Handler(Looper.getMainLooper());
        // Registered here so mBand follows connect and disconnect events. This runs before the
        // field initializer would have run if it were declared above the constructor; Java runs
        // field initializers before the constructor body, so onConnectionStateChangedListener is
        // already set at this point.
        registerOnConnectionStateChangeListener(onConnectionStateChangedListener);
    }
    Engine(@Nonnull Context context, @Nonnull EngineOptions options) {
        this(createEngine(context, options));
    }
    
    private static InternalEngine createEngine(@Nonnull Context context, @Nonnull EngineOptions options){
        // The Android resource, BLE and thread services are bundled into the native engine here.
        // Each engine gets its own instances tied to the given context.
        return InternalEngine.create(
                new AndroidResourceManager(context),
                new AndroidBleManager(context),
                new JavaPlatformThreads(),
                options.underlying);
    }

    /*
     * Convenience constructor without the need to create and set engine options.
     * 
     */
    public Engine(@Nonnull Context context) {
        // It uses default EngineOptions. To tune the engine, use the package-level constructor
        // that takes options.
        this(context, new EngineOptions());
    }

    /*
     * Returns whether the engine can still be used; logs a warning if it was already released.
     */
    boolean ensureUnreleased() {
        return ensureUnreleased(true);
    }

    
    /**
     * A null underlying is the only marker of release. Every public call goes through this check,
     * so calls after release do nothing and log a warning instead of throwing.
     */
    private boolean ensureUnreleased(boolean logIfReleased) {
        if (underlying != null) {
            return true;
        } else {
            if (logIfReleased) {
                Log.w("Galvodor-Gesture-SDK", "Engine already released! Calls are no longer possible!");
            }
            return false;
        }
    }
    
    /**
     * Connects to the given band.
     * 
     * @param band The identifier of the band to connect to. (e.g. MAC for Android)
     */
    public void connect(@Nonnull String band){
        // In single band mode at most one band is kept. Connecting to the band already current is
        // a no-op, even if that band has since dropped without a DISCONNECTED event reaching the
        // listener.
        if(mSingleBandMode)
        {
            if (band.equals(mBand))
            {
                return;
            }
            else if(mBand.equals(""))
            {
                // The first connection in single band mode: nothing is disconnected because no
                // band is current yet.
                if(ensureUnreleased()) {
                    underlying.connect(band);
                }
            }
            else
            {
                if (ensureUnreleased()) {
                    underlying.disconnect(mBand);
                }
                if (ensureUnreleased()) {
                    underlying.connect(band);
                }
            }
            // Set even if the engine was released and nothing was sent, so getBand can report a
            // band that was never connected.
            mBand = band;
        }
        else
        {
            // Multi band mode leaves mBand untouched, but the connection listener can still set it
            // when single band mode is turned back on.
            if (ensureUnreleased()) {
                underlying.connect(band);
            }
        }
    }
    
    /**
     * Searches for a band close by and tries to connect with a good signal strength.
     * 
     * In single band mode the current band is disconnected first, as connect does.
     *
     * @param cb The callback to get notified on found bands or the result of the connection try.
     */
    public void connectStrongest(@Nullable final SearchCallback cb){
        if (ensureUnreleased()) {
            if (mSingleBandMode) disconnect();
            // A null callback is passed into the adapter as is. The @Nullable annotation states
            // this is allowed.
            underlying.connectStrongest(new SearchCallbackAdapter(cb));
        }
    }

    /**
     * Disconnects from band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     */
    public void disconnect(String band) {
        if (ensureUnreleased()) {
            underlying.disconnect(band);
            if (mBand.equals(band)) mBand = "";
        }
    }

    /**
     * It does nothing when no band is current. mBand is cleared here, so the band can be connected
     * again before its DISCONNECTED arrives.
     */
    public void disconnect() {
        if(!mBand.equals("")) {
            disconnect(mBand);
        }
    }

    /**
     * Returns the connection state of the given band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return The current ConnectionState
     */
    @Nonnull
    public ConnectionState getConnectionState(String band) {
        // After release the fallback values are DISCONNECTED, INACTIVE, -1 battery, 0 stream
        // quality, false, MEDIUM precision and RIGHT_HANDED. Callers cannot tell these values
        // apart from real readings except for battery -1.
        if (ensureUnreleased()) {
            return ExternalEnums.from(underlying.getConnectionState(band));
        } else {
            return ConnectionState.DISCONNECTED;
        }
    }

    /**
     * Returns the connection state.
     *
     * @return The current ConnectionState
     */
    @Nonnull
    public ConnectionState getConnectionState() {
        // Unlike disconnect, this forwards the empty string when no band is current and leaves the
        // native engine to answer for it.
        return getConnectionState(mBand);
    }
    
    /**
     * Sets the activation state for the given band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     */
    public void setActivationState(String band, ActivationState state) {
        if (ensureUnreleased()) {
            // Any state other than INACTIVE or ACTIVE is silently ignored. A null state throws
            // from the switch.
            switch (state) {
                case INACTIVE:
                    underlying.setActivationState(band, InternalActivationState.INACTIVE); break;
                case ACTIVE:
                    underlying.setActivationState(band, InternalActivationState.ACTIVE); break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets the activation state.
     *
     */
    public void setActivationState(ActivationState state) {
        // It is skipped when no band is current, so no call reaches the native engine with an
        // empty identifier.
        if(!mBand.equals("")) {
            setActivationState(mBand, state);
        }
    }

    /**
     * Returns the activation state of the given band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return The current ActivationState
     */
    @Nonnull
    public ActivationState getActivationState(String band) {
        if (ensureUnreleased()) {
            return ExternalEnums.from(underlying.getActivationState(band));
        } else {
            return ActivationState.INACTIVE;
        }
    }

    /**
     * Returns the activation state.
     *
     * @return The current ActivationState
     */
    @Nonnull
    public ActivationState getActivationState() {
        return getActivationState(mBand);
    }
    
    /**
     * Returns the battery level of the given band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return The current battery level in percent.
     */
    public int getBattery(String band) {
        if (ensureUnreleased()) {
            return underlying.getBattery(band);
        } else {
            return -1;
        }
    }

    /**
     * Returns the battery level.
     *
     * @return The current battery level in percent.
     */
    public int getBattery() {
        return getBattery(mBand);
    }

    /**
     * Returns true if the given band is currently charging.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return <code>True</code> if a charging connection was established.
     */
    public boolean getBatteryCharging(String band){
        if (ensureUnreleased()) {
            return underlying.getChargingState(band);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the band is currently charging.
     *
     * @return <code>True</code> if a charging connection was established.
     */
    public boolean getBatteryCharging(){
        return getBatteryCharging(mBand);
    }

    /**
     * Returns true if the given band is getting powered.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return <code>True</code> if a power connection was established.
     */
    public boolean getBatteryPowered(String band){
        if (ensureUnreleased()) {
            return underlying.getPoweredState(band);
        } else {
            return false;
        }
    }

    /**
     * Returns true if the band is getting powered.
     *
     * @return <code>True</code> if a power connection was established.
     */
    public boolean getBatteryPowered(){
        return getBatteryPowered(mBand);
    }
    
    /**
     * Returns the stream quality of the given band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return The current stream quality.
     */
    public int getStreamQuality(String band) {
        if (ensureUnreleased()) {
            return underlying.getStreamQuality(band);
        } else {
            return 0;
        }
    }

    /**
     * Returns the stream quality
     *
     * @return The current stream quality.
     */
    public int getStreamQuality() {
        return getStreamQuality(mBand);
    }

    /**
     * Returns all remembered bands.
     * 
     * @return List of band-identifiers.
     */
    @Nullable
    public ArrayList<String> getBands() {
        if (ensureUnreleased()) {
            return underlying.getBands();
        } else {
            // After release a fresh empty list is returned, so an empty result may mean either
            // that no bands are stored or that the engine has been released.
            return new ArrayList<>();
        }
    }

    /**
     * Returns the current band.
     *
     * @return The band.
     */
    @Nullable
    public String getBand() {
        // This can return the empty string, never null, despite the annotation.
        return mBand;
    }

    /**
     * @deprecated The term 'sensor' is only used internally, use {@link #getBand()} instead.
     * Returns the current band.
     *
     * @return The band.
     */
    @Deprecated
    @Nullable
    public String getSensor() {
        return mBand;
    }

    /**
     * Starts a vibration of fixed interval.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @param timeInMilliseconds The time in milliseconds for the vibration.
     */
    public void vibrate(String band, int timeInMilliseconds) {
        if (ensureUnreleased()) {
            underlying.vibrate(band, timeInMilliseconds);
        }
    }

    /**
     * Starts a vibration of fixed interval.
     *
     * @param timeInMilliseconds The time in milliseconds for the vibration.
     */
    public void vibrate(int timeInMilliseconds) {
        vibrate(mBand,timeInMilliseconds);
    }

    /**
     * Sends the given colors to the LED.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @param led Enum of default colors or combination (see also {@link de.galvodor.gesture.Led}).
     */
    public void setLed(String band, Led led) {
        if (ensureUnreleased()) {
            // Each colour channel is read from its bit in the combined mask. For example, a value
            // holding both the RED and BLUE bits gives red=true, green=false and blue=true.
            underlying.setLed(band, (led.bitmask & Led.RED.bitmask) != 0, (led.bitmask & Led.GREEN.bitmask) != 0, (led.bitmask & Led.BLUE.bitmask) != 0);
        }
    }

    /**
     * Sends the given colors to the LED.
     *
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @param red State of red.
     * @param green State of green.
     * @param blue State of blue.
     */
    public void setLed(String band, boolean red, boolean green, boolean blue) {
        if (ensureUnreleased()) {
            underlying.setLed(band, red, green, blue);
        }
    }

    /**
     * @deprecated Please call {@link #vibrate} instead.
     * Starts a vibration of fixed interval.
     *
     * @param timeInMilliseconds The time in milliseconds for the vibration.
     */
    @Deprecated
    public void buzz(int timeInMilliseconds) {vibrate(timeInMilliseconds);}

    /**
     * Sends the given colors to the LED.
     *
     * @param led Enum of default colors or combination (see also {@link de.galvodor.gesture.Led}).
     */
    public void setLed(Led led) {
        setLed(mBand, led);
    }

    /**
     * Sends the given colors to the LED.
     *
     * @param red State of red.
     * @param green State of green.
     * @param blue State of blue.
     */
    public void setLed(boolean red, boolean green, boolean blue) {
        setLed(mBand, red, green, blue);
    }

    
    /**
     * Sets the gesture precision for all connections.
     * 
     * @param precision the desired precision
     */
    public void setRequiredGesturePrecision(RequiredGesturePrecision precision){
        // Applies to all connections. The per band overload below passes the value for one band
        // only.
        if (ensureUnreleased()) {
            underlying.setRequiredGesturePrecision(ExternalEnums.toRequiredGesturePrecision(precision));
        }
    }
    
    public void setRequiredGesturePrecision(String band, RequiredGesturePrecision precision){
        if (ensureUnreleased()) {
            underlying.setRequiredGesturePrecisionForBand(band, ExternalEnums.toRequiredGesturePrecision(precision));
        }
    }
    
    /**
     * Returns the current required gesture precision.
     * 
     * @return The current required gesture precision.
     */
    @Nonnull
    public RequiredGesturePrecision getRequiredGesturePrecision(){
        // When a band is current, the value for that band is returned rather than the engine-wide
        // setting, so the two setters can lead to different results here. ensureUnreleased is
        // evaluated twice when no band is current, which is harmless.
        if(ensureUnreleased() && !mBand.equals(""))
        {
            return ExternalEnums.from(underlying.getRequiredGesturePrecisionForBand(mBand));
        }
        else if(ensureUnreleased())
        {
            return ExternalEnums.from(underlying.getRequiredGesturePrecision());
        }
        else
        {
            return RequiredGesturePrecision.MEDIUM;
        }
    }
    
    @Nonnull
    public RequiredGesturePrecision getRequiredGesturePrecision(String band){
        if (ensureUnreleased()) {
            return ExternalEnums.from(underlying.getRequiredGesturePrecisionForBand(band));
        } else {
            return RequiredGesturePrecision.MEDIUM;
        }
    }
    
    /**
     * Sets the current handedness of the user.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @param handedness The current handedness.
     */
    public void setHandedness(String band, Handedness handedness){
        if (ensureUnreleased()) {
            underlying.setHandedness(band, ExternalEnums.toHandedness(handedness));
        }
    }
    
    /**
     * Returns the currently set handedness.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return The current handedness.
     */
    public Handedness getHandedness(String band){
        if (ensureUnreleased()) {
            return ExternalEnums.from(underlying.getHandedness(band));
        } else {
            return Handedness.RIGHT_HANDED;
        }
    }
    
    /**
     * Starts the air mouse.
     * Use {@link #registerOnAirmouseEventListener}
     * to receive all air mouse events until the air mouse will be stopped again.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     */
    public void startAirmouse(String band) {
        if (ensureUnreleased()) {
            underlying.startAirmouse(band);
        }
    }
    
    public void startAirmouse() {
        startAirmouse(mBand);
    }

    /**
     * Stops the air mouse.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     */
    public void stopAirmouse(String band) {
        if (ensureUnreleased()) {
            underlying.stopAirmouse(band);
        }
    }
    
    public void stopAirmouse() {
        stopAirmouse(mBand);
    }

    /**
     * Gets whether the air mouse is running for a band.
     * 
     * @param band The identifier of the band. (e.g. MAC for Android)
     * @return <code>true</code> if the air mouse is running
     */
    public boolean getAirmouseActive(String band){
        // Short-circuit: the native engine is not touched after release and false is returned.
        return ensureUnreleased() && underlying.getAirmouseActive(band);
    }
    
    public boolean getAirmouseActive() {
        return getAirmouseActive(mBand);
    }

    /**
     * Searches for bands.
     * 
     * @param filter The bands you want to search.
     * @param cb The callback to get notified on found bands.
     */
    public void searchBands(short filter, @Nonnull SearchCallback cb) {
        if (ensureUnreleased()) {
            // The callback is wrapped so SearchCallback can be used where the native engine
            // expects its own type.
            underlying.searchSensors(filter, new SearchCallbackAdapter(cb));
        }
    }

    /**
     * Starts the searching of bands.
     *
     * @param cb The callback to get notified on found bands.
     */
    public void startSearch(@Nonnull SearchCallback cb) {
        if (ensureUnreleased()) {
            // A filter of 0 is passed through as is. What it selects is decided by the native
            // engine.
            underlying.searchSensors((short) 0, new SearchCallbackAdapter(cb));
        }
    }

    /**
     * Stops the searching of bands.
     */
    public void stopSearch() {
        if (ensureUnreleased()) {
            underlying.stopSearch();
        }
    }

    /**
     * Registers a new OnActivationStateChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnActivationStateChangeListener with code to process the callback.
     */
    public void registerOnActivationStateChangeListener(@Nonnull de.galvodor.gesture.multi.OnActivationStateChangeListener listener) {
        // Registering the same listener twice is a no-op, so each listener has at most one
        // adapter. The lambda lets the adapter unregister itself from the same handler category it
        // was added to.
        if (ensureUnreleased() && !mActivationStateListeners.containsKey(listener)) {
            OnActivationStateChangeListenerAdapter internalListener = new OnActivationStateChangeListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mActivationStateListeners.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnActivationStateChangeListener.
     * 
     * @param listener A OnActivationStateChangeListener with code to process the callback.
     */
    public void unregisterOnActivationStateChangeListener(@Nonnull de.galvodor.gesture.multi.OnActivationStateChangeListener listener) {
        if (ensureUnreleased() && mActivationStateListeners.containsKey(listener)) {
            // remove returns the adapter, so the exact object registered is what gets
            // unregistered. An unknown listener is ignored.
            underlying.unregisterSensorHandler(mActivationStateListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnActivationStateChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnActivationStateChangeListener with code to process the callback.
     */
    public void registerOnActivationStateChangeListener(@Nonnull de.galvodor.gesture.OnActivationStateChangeListener listener) {
        if (ensureUnreleased() && !mActivationStateListenersSingle.containsKey(listener)) {
            OnActivationStateChangeListenerAdapterSingle internalListener = new OnActivationStateChangeListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mActivationStateListenersSingle.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnActivationStateChangeListener.
     *
     * @param listener A OnActivationStateChangeListener with code to process the callback.
     */
    public void unregisterOnActivationStateChangeListener(@Nonnull de.galvodor.gesture.OnActivationStateChangeListener listener) {
        if (ensureUnreleased() && mActivationStateListenersSingle.containsKey(listener)) {
            underlying.unregisterSensorHandler(mActivationStateListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnButtonPressedListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnButtonPressedListener with code to process the callback.
     */
    public void registerOnButtonPressedListener(@Nonnull de.galvodor.gesture.multi.OnButtonPressedListener listener) {
        if (ensureUnreleased() && !mButtonPressedListeners.containsKey(listener)) {
            OnButtonPressedListenerAdapter internalListener = new OnButtonPressedListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mButtonPressedListeners.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnButtonPressedListener.
     * 
     * @param listener A OnButtonPressedListener with code to process the callback.
     */
    public void unregisterOnButtonPressedListener(@Nonnull de.galvodor.gesture.multi.OnButtonPressedListener listener) {
        if (ensureUnreleased() && mButtonPressedListeners.containsKey(listener)) {
            underlying.unregisterSensorHandler(mButtonPressedListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnButtonPressedListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnButtonPressedListener with code to process the callback.
     */
    public void registerOnButtonPressedListener(@Nonnull de.galvodor.gesture.OnButtonPressedListener listener) {
        if (ensureUnreleased() && !mButtonPressedListenersSingle.containsKey(listener)) {
            OnButtonPressedListenerAdapterSingle internalListener = new OnButtonPressedListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mButtonPressedListenersSingle.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnButtonPressedListener.
     *
     * @param listener A OnButtonPressedListener with code to process the callback.
     */
    public void unregisterOnButtonPressedListener(@Nonnull de.galvodor.gesture.OnButtonPressedListener listener) {
        if (ensureUnreleased() && mButtonPressedListenersSingle.containsKey(listener)) {
            underlying.unregisterSensorHandler(mButtonPressedListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnBatteryChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnBatteryChangeListener with code to process the callback.
     */
    public void registerOnBatteryChangeListener(@Nonnull de.galvodor.gesture.multi.OnBatteryChangeListener listener) {
        if (ensureUnreleased() && !mBatteryListeners.containsKey(listener)) {
            OnBatteryChangeListenerAdapter internalListener = new OnBatteryChangeListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mBatteryListeners.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnBatteryChangeListener.
     * 
     * @param listener A OnBatteryChangeListener with code to process the callback.
     */
    public void unregisterOnBatteryChangeListener(@Nonnull de.galvodor.gesture.multi.OnBatteryChangeListener listener) {
        if (ensureUnreleased() && mBatteryListeners.containsKey(listener)) {
            underlying.unregisterSensorHandler(mBatteryListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnBatteryChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnBatteryChangeListener with code to process the callback.
     */
    public void registerOnBatteryChangeListener(@Nonnull de.galvodor.gesture.OnBatteryChangeListener listener) {
        if (ensureUnreleased() && !mBatteryListenersSingle.containsKey(listener)) {
            OnBatteryChangeListenerAdapterSingle internalListener = new OnBatteryChangeListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mBatteryListenersSingle.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnBatteryChangeListener.
     *
     * @param listener A OnBatteryChangeListener with code to process the callback.
     */
    public void unregisterOnBatteryChangeListener(@Nonnull de.galvodor.gesture.OnBatteryChangeListener listener) {
        if (ensureUnreleased() && mBatteryListenersSingle.containsKey(listener)) {
            underlying.unregisterSensorHandler(mBatteryListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnStreamQualityChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnStreamQualityChangeListener with code to process the callback.
     */
    public void registerOnStreamQualityChangeListener(@Nonnull de.galvodor.gesture.multi.OnStreamQualityChangeListener listener) {
        if (ensureUnreleased() && !mStreamQualityListeners.containsKey(listener)) {
            OnStreamQualityChangeListenerAdapter internalListener = new OnStreamQualityChangeListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mStreamQualityListeners.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }
    
    /**
     *
     * Unregisters the given OnStreamQualityChangeListener.
     * 
     * @param listener A OnStreamQualityChangeListener with code to process the callback.
     */
    public void unregisterOnStreamQualityChangeListener(@Nonnull de.galvodor.gesture.multi.OnStreamQualityChangeListener listener) {
        if (ensureUnreleased() && mStreamQualityListeners.containsKey(listener)) {
            underlying.unregisterSensorHandler(mStreamQualityListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnStreamQualityChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnStreamQualityChangeListener with code to process the callback.
     */
    public void registerOnStreamQualityChangeListener(@Nonnull de.galvodor.gesture.OnStreamQualityChangeListener listener) {
        if (ensureUnreleased() && !mStreamQualityListenersSingle.containsKey(listener)) {
            OnStreamQualityChangeListenerAdapterSingle internalListener = new OnStreamQualityChangeListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mStreamQualityListenersSingle.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     *
     * Unregisters the given OnStreamQualityChangeListener.
     *
     * @param listener A OnStreamQualityChangeListener with code to process the callback.
     */
    public void unregisterOnStreamQualityChangeListener(@Nonnull de.galvodor.gesture.OnStreamQualityChangeListener listener) {
        if (ensureUnreleased() && mStreamQualityListenersSingle.containsKey(listener)) {
            underlying.unregisterSensorHandler(mStreamQualityListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnHandednessChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnHandednessChangeListener with code to process the callback.
     */
    public void registerOnHandednessChangeListener(@Nonnull de.galvodor.gesture.multi.OnHandednessChangeListener listener) {
        if (ensureUnreleased() && !mHandednessListeners.containsKey(listener)) {
            OnHandednessChangeListenerAdapter internalListener = new OnHandednessChangeListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mHandednessListeners.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnHandednessChangeListener.
     * 
     * @param listener A OnHandednessChangeListener with code to process the callback.
     */
    public void unregisterOnHandednessChangeListener(@Nonnull de.galvodor.gesture.multi.OnHandednessChangeListener listener) {
        if (ensureUnreleased() && mHandednessListeners.containsKey(listener)) {
            underlying.unregisterSensorHandler(mHandednessListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnHandednessChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnHandednessChangeListener with code to process the callback.
     */
    public void registerOnHandednessChangeListener(@Nonnull de.galvodor.gesture.OnHandednessChangeListener listener) {
        if (ensureUnreleased() && !mHandednessListenersSingle.containsKey(listener)) {
            OnHandednessChangeListenerAdapterSingle internalListener = new OnHandednessChangeListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterSensorHandler(handler));
            mHandednessListenersSingle.put(listener, internalListener);
            underlying.registerSensorHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnHandednessChangeListener.
     *
     * @param listener A OnHandednessChangeListener with code to process the callback.
     */
    public void unregisterOnHandednessChangeListener(@Nonnull de.galvodor.gesture.OnHandednessChangeListener listener) {
        if (ensureUnreleased() && mHandednessListenersSingle.containsKey(listener)) {
            underlying.unregisterSensorHandler(mHandednessListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnConnectionStateChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnConnectionStateChangeListener with code to process the callback.
     */
    public void registerOnConnectionStateChangeListener(@Nonnull de.galvodor.gesture.multi.OnConnectionStateChangeListener listener) {
        if (ensureUnreleased() && !mConnectionStateListeners.containsKey(listener)) {
            OnConnectionStateChangeListenerAdapter internalListener = new OnConnectionStateChangeListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterEngineHandler(handler));
            mConnectionStateListeners.put(listener, internalListener);
            underlying.registerEngineHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnConnectionStateChangeListener.
     * 
     * @param listener A OnConnectionStateChangeListener with code to process the callback.
     */
    public void unregisterOnConnectionStateChangeListener(@Nonnull de.galvodor.gesture.multi.OnConnectionStateChangeListener listener) {
        if (ensureUnreleased() && mConnectionStateListeners.containsKey(listener)) {
            underlying.unregisterEngineHandler(mConnectionStateListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnConnectionStateChangeListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnConnectionStateChangeListener with code to process the callback.
     */
    public void registerOnConnectionStateChangeListener(@Nonnull de.galvodor.gesture.OnConnectionStateChangeListener listener) {
        if (ensureUnreleased() && !mConnectionStateListenersSingle.containsKey(listener)) {
            OnConnectionStateChangeListenerAdapterSingle internalListener = new OnConnectionStateChangeListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterEngineHandler(handler));
            mConnectionStateListenersSingle.put(listener, internalListener);
            underlying.registerEngineHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnConnectionStateChangeListener.
     *
     * @param listener A OnConnectionStateChangeListener with code to process the callback.
     */
    public void unregisterOnConnectionStateChangeListener(@Nonnull de.galvodor.gesture.OnConnectionStateChangeListener listener) {
        if (ensureUnreleased() && mConnectionStateListenersSingle.containsKey(listener)) {
            underlying.unregisterEngineHandler(mConnectionStateListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnGestureListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnGestureListener with code to process the callback.
     */
    public void registerOnGestureListener(@Nonnull de.galvodor.gesture.multi.OnGestureListener listener) {
        if (ensureUnreleased() && !mGestureListeners.containsKey(listener)) {
            OnGestureListenerAdapter internalListener = new OnGestureListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterGestureHandler(handler));
            mGestureListeners.put(listener, internalListener);
            underlying.registerGestureHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnGestureListener.
     * 
     * @param listener A OnGestureListener with code to process the callback.
     */
    public void unregisterOnGestureListener(@Nonnull de.galvodor.gesture.multi.OnGestureListener listener) {
        if (ensureUnreleased() && mGestureListeners.containsKey(listener)) {
            underlying.unregisterGestureHandler(mGestureListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnGestureListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnGestureListener with code to process the callback.
     */
    public void registerOnGestureListener(@Nonnull de.galvodor.gesture.OnGestureListener listener) {
        if (ensureUnreleased() && !mGestureListenersSingle.containsKey(listener)) {
            OnGestureListenerAdapterSingle internalListener = new OnGestureListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterGestureHandler(handler));
            mGestureListenersSingle.put(listener, internalListener);
            underlying.registerGestureHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnGestureListener.
     *
     * @param listener A OnGestureListener with code to process the callback.
     */
    public void unregisterOnGestureListener(@Nonnull de.galvodor.gesture.OnGestureListener listener) {
        if (ensureUnreleased() && mGestureListenersSingle.containsKey(listener)) {
            underlying.unregisterGestureHandler(mGestureListenersSingle.remove(listener));
        }
    }
    
    /**
     * Registers a new OnAirmouseEventListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     * 
     * @param listener A OnAirmouseEventListener with code to process the callback.
     */
    public void registerOnAirmouseEventListener(@Nonnull de.galvodor.gesture.multi.OnAirmouseEventListener listener) {
        if (ensureUnreleased() && !mAirmouseListeners.containsKey(listener)) {
            OnAirmouseEventListenerAdapter internalListener = new OnAirmouseEventListenerAdapter(
                    listener, mainHandler, handler -> underlying.unregisterAirmouseHandler(handler));
            mAirmouseListeners.put(listener, internalListener);
            underlying.registerAirmouseHandler(internalListener);
        }
    }
    
    /**
     * Unregisters the given OnAirmouseEventListener.
     * 
     * @param listener A OnAirmouseEventListener with code to process the callback.
     */
    public void unregisterOnAirmouseEventListener(@Nonnull de.galvodor.gesture.multi.OnAirmouseEventListener listener) {
        if (ensureUnreleased() && mAirmouseListeners.containsKey(listener)) {
            underlying.unregisterAirmouseHandler(mAirmouseListeners.remove(listener));
        }
    }

    /**
     * Registers a new OnAirmouseEventListener.
     * <p>
     * Note: Make sure to unregister the listener to allow them to get garbage-collected.
     *
     * @param listener A OnAirmouseEventListener with code to process the callback.
     */
    public void registerOnAirmouseEventListener(@Nonnull de.galvodor.gesture.OnAirmouseEventListener listener) {
        if (ensureUnreleased() && !mAirmouseListenersSingle.containsKey(listener)) {
            OnAirmouseEventListenerAdapterSingle internalListener = new OnAirmouseEventListenerAdapterSingle(
                    listener, mainHandler, handler -> underlying.unregisterAirmouseHandler(handler));
            mAirmouseListenersSingle.put(listener, internalListener);
            underlying.registerAirmouseHandler(internalListener);
        }
    }

    /**
     * Unregisters the given OnAirmouseEventListener.
     *
     * @param listener A OnAirmouseEventListener with code to process the callback.
     */
    public void unregisterOnAirmouseEventListener(@Nonnull de.galvodor.gesture.OnAirmouseEventListener listener) {
        if (ensureUnreleased() && mAirmouseListenersSingle.containsKey(listener)) {
            underlying.unregisterAirmouseHandler(mAirmouseListenersSingle.remove(listener));
        }
    }
    
    /**
     * Release the engine and underlying implementation, the engine can not be used again after releasing.
     */
    public void release() {
        // Native close runs first and only then is the reference dropped. A second release is a
        // logged no-op. The listener maps are not cleared, so a later register call is refused by
        // ensureUnreleased rather than by the maps.
        if (ensureUnreleased()) {
            underlying.close();
            // From here on every method takes its released fallback path. A new Engine must be
            // created to continue.
            underlying = null;
        }
    }

    // Tracks the current band while in single band mode.
    private de.galvodor.gesture.multi.OnConnectionStateChangeListener onConnectionStateChangedListener = (band, state, reason) -> {
        if(mSingleBandMode)
        {
            if(state.equals(ConnectionState.CONNECTING))
            {
                mBand = band;
            }
            // Checked after the CONNECTING branch and against the possibly updated mBand, so the
            // two conditions cannot both apply to one event.
            if(band.equals(mBand) && state.equals(ConnectionState.DISCONNECTED))
            {
                mBand = "";
            }
        }
    };

}
