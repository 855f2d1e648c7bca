/*
 * Sorts the platform's geofence transitions into ones to fire now, ones to synthesize, ones to
 * ignore and ones to defer, then saves entry state and emits events. handleGeofencingEvent links
 * each triggering id to a stored TSGeofence and asks a GeofenceTriggerGate for a verdict. It puts
 * each geofence into a bucket, and after the loop it fires the buckets through
 * fireGeofenceTransition. That method writes entry state to the GeofenceStore, dispatches a
 * TSLocation and posts a GeofenceEvent. Deferred geofences wait for a fresh current-position fix,
 * after which evaluateDeferredTransitions asks the gate again using that fix. The caller's onDone
 * runnable runs when processing ends: on an early return, at the end, or from the confirm
 * request's callback.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.core.GeofenceStore;
import com.dorbefen.locationmanager.core.LocationDispatcher;
import com.dorbefen.locationmanager.core.LocationHistoryDAO;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.config.TSConfig;
import com.dorbefen.locationmanager.event.EventManager;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.LocationEvent;
import com.dorbefen.locationmanager.event.LocationFilterEvent;
import com.dorbefen.locationmanager.event.LocationUpdate;
import com.dorbefen.locationmanager.location.TSGeofenceTriggerRequest;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.util.TSEventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

import static com.dorbefen.locationmanager.logger.TSLog.boxRow;
import static com.dorbefen.locationmanager.logger.TSLog.error;
import static com.dorbefen.locationmanager.logger.TSLog.header;
import static com.dorbefen.locationmanager.logger.TSLog.logger;
import static com.dorbefen.locationmanager.logger.TSLog.warn;

/**
 * Holds only static methods. Each method reads what it needs from singletons fetched through the
 * Context, such as GeofenceStore, TSConfig and TSLocationManager.
 */
public final class GeofencingProcessor {

  /**
   * Private, so the class cannot be instantiated.
   */
  private GeofencingProcessor() {
  }


  /**
   * Passes its arguments unchanged to evaluateDeferredTransitions. triggeringLocation takes the
   * confirm-location role and lastGoodLocation takes the previous-trigger role.
   */
  public static void queueDeferredTransitions(
      @NonNull final Context context,
      @NonNull final GeofenceTriggerGate gate,
      @NonNull final List<TSGeofence> geofences,
      final int transition,
      final Location triggeringLocation,
      @Nullable final Location lastGoodLocation
  ) {
    evaluateDeferredTransitions(context, gate, geofences, transition, triggeringLocation, lastGoodLocation);
  }

  /**
   * Runs the gate again for each deferred geofence using a freshly obtained confirm location, and
   * fires only the ones the gate now trusts; the rest are only logged. It calls the five-argument
   * interrogate, so no recent-location history is consulted here, unlike the main event path.
   */
  public static void evaluateDeferredTransitions(
      @NonNull final Context context,
      @NonNull final GeofenceTriggerGate gate,
      @NonNull final List<TSGeofence> geofences,
      final int transition,
      final Location confirmLocation,
      @Nullable final Location previousTrigger
  ) {

    // A null fix drops every geofence in the list at once; nothing is fired and no stored state is
    // changed.
    if (confirmLocation == null) {
      logger.warn(warn("Deferred geofence confirm-location returned null; ignoring deferred transitions"));
      return;
    }

    // Uses the caller's earlier reference location when there is one. Only when it is null is the
    // manager's current last-good location read, so the comparison point can be newer than the
    // original event.
    final Location lastGood = (previousTrigger != null)
        ? previousTrigger
        : TSLocationManager.getInstance(context).getLastGoodLocationNow();

    // Read once, so every geofence in this batch is gated against the same motion state.
    final boolean isMoving = TSConfig.getInstance(context).getIsMoving();

    for (TSGeofence geofence : geofences) {
      GeofenceTriggerGate.Result res = gate.interrogate(
          transition,
          confirmLocation,
          lastGood,
          geofence,
          isMoving
      );

      // TRUST_TRIGGER is the only verdict that fires, and the event is stamped with the confirm
      // location rather than the original trigger. Any other verdict leaves the stored state
      // alone, so a PENDING_EXIT set when an EXIT was deferred stays in place.
      if (res.verdict == GeofenceTriggerGate.Verdict.TRUST_TRIGGER) {
        fireGeofenceTransition(context, geofence, transition, confirmLocation, lastGood);
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Ignoring deferred geofence transition after confirm"));
        sb.append(boxRow("id=" + geofence.getIdentifier()));
        sb.append(boxRow("transition=" + transition));
        sb.append(boxRow("verdict=" + res.verdict));
        sb.append(boxRow("reason=" + res.reason));
        sb.append(boxRow("📍 Confirm=" + confirmLocation));
        if (lastGood != null) {
          sb.append(boxRow("📍 LastGood=" + lastGood));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.warn(sb.toString());
      }
    }
  }

  /**
   * Handles one platform GeofencingEvent from start to finish. It checks the event, sorts each
   * triggering geofence through the gate into buckets, logs, and fires the immediate buckets. Then
   * it either runs onDone or starts a confirm-location request for the deferred bucket. Every
   * return below runs onDone; the last path hands it to the confirm callback instead.
   */
  public static void handleGeofencingEvent(@NonNull final Context context, @NonNull final GeofencingEvent event, @NonNull final Runnable onDone) {

    if (event.hasError()) {
      logger.warn(warn("Geofencing error: " + event.getErrorCode()));
      // GEOFENCE_NOT_AVAILABLE leads to a full geofence manager reset. Every error path still runs
      // onDone, so the caller is always released.
      if (event.getErrorCode() == GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE) {
        TSGeofenceManager.getInstance(context).reset();
      }
      onDone.run();
      return;
    }

    // A null list is treated as an empty event: the caller is released and no geofence is touched.
    List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
    if (triggeringGeofences == null) {
      logger.warn(warn("GeofencingEvent.getTriggeringGeofences() returned null <IGNORED>"));
      onDone.run();
      return;
    }

    // Only ENTER, EXIT and DWELL continue past this check.
    final int transition = event.getGeofenceTransition();
    if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
        transition != Geofence.GEOFENCE_TRANSITION_EXIT &&
        transition != Geofence.GEOFENCE_TRANSITION_DWELL) {
      // Unsupported transition type.
      onDone.run();
      return;
    }

    String transitionName;
    String soundId;
    // Sets the log label and the debug sound id. The sound id is reused by the missed-transit
    // branches and by normal firing; polygon geofences use their own sounds.
    switch (event.getGeofenceTransition()) {
      case Geofence.GEOFENCE_TRANSITION_ENTER:
        transitionName = "ENTER";
        soundId = "tslocationmanager_beep_trip_up_dry";
        break;
      case Geofence.GEOFENCE_TRANSITION_EXIT:
        transitionName = "EXIT";
        soundId = "tslocationmanager_beep_trip_dry";
        break;
      case Geofence.GEOFENCE_TRANSITION_DWELL:
        transitionName = "DWELL";
        soundId = "tslocationmanager_beep_trip_up_echo";
        break;
      default:
        transitionName = "UNKNOWN";
        soundId = "";
    }

    StringBuilder geofenceLog = new StringBuilder();
    geofenceLog.append(header("Geofencing Event: " + transitionName));

    final TSGeofenceManager geofenceManager = TSGeofenceManager.getInstance(context);
    final TSLocationManager locationManager = TSLocationManager.getInstance(context);
    final TSConfig config = TSConfig.getInstance(context);

    // Fixed thresholds in metres, set for each event: 500 for outlierOutsideByM, 50 for minMarginM
    // and 200 for maxAwfulAccuracyM. They are passed to the gate together with config.geo(). The
    // confirm callback captures this same gate, so deferred geofences are judged with the same
    // options.
    GeofenceTriggerGate.Options gateOptions = new GeofenceTriggerGate.Options();
    gateOptions.outlierOutsideByM = 500f;
    gateOptions.minMarginM = 50f;
    gateOptions.maxAwfulAccuracyM = 200f;

    GeofenceTriggerGate gate = new GeofenceTriggerGate(gateOptions, config.geo());
    // The code below still checks triggeringLocation for null before logging it, emitting
    // locationUpdate or firing with it.
    Location triggeringLocation = TSLocationManager.materializeExtras(event.getTriggeringLocation());
    Location lastGoodLocation = locationManager.getLastGoodLocationNow();

    GeofenceStore store = GeofenceStore.getInstance(context);
    // Buckets filled by the loop. tsGeofences fire now with the event's transition, and
    // handledGeofences collects the platform geofences consumed by a verdict or rule branch.
    // deferredGeofences wait for a confirm fix, and missedExitOnlyGeofences fire EXIT only.
    // missedEnterOnlyGeofences fire a synthesized ENTER then EXIT, with the ENTER location kept at
    // the same index in missedEnterCandidates.
    ArrayList<TSGeofence> tsGeofences = new ArrayList<>();
    ArrayList<Geofence> handledGeofences = new ArrayList<>();
    List<TSGeofence> deferredGeofences = new ArrayList<>();
    List<TSGeofence> missedExitOnlyGeofences = new ArrayList<>();
    List<TSGeofence> missedEnterOnlyGeofences = new ArrayList<>();
    List<Location> missedEnterCandidates = new ArrayList<>();
    // Set only by branches that play a sound and write to the log; it decides whether the summary
    // box is written after the loop.
    boolean didGeofenceLog = false;

    // Fetched once and shared by every gate call in the loop: up to RECENT_LOCATION_LIMIT (50)
    // stored locations from the last RECENT_WINDOW_MS (15 minutes).
    List<Location> recentLocations = LocationHistoryDAO.getInstance(context).getRecent(RECENT_WINDOW_MS, RECENT_LOCATION_LIMIT);

    for (Geofence geofence : triggeringGeofences) {
      // The platform geofence and the stored TSGeofence are linked only by this request id.
      TSGeofence tsGeofence = store.getGeofence(geofence.getRequestId());
      if (tsGeofence == null) {
        // Unknown geofence:  remove it from the Google geofencing client.
        List<String> ids = new ArrayList<>();
        ids.add(geofence.getRequestId());
        // Removed from the platform client with no success or failure callbacks. It is not added
        // to handledGeofences and does not go into any bucket.
        GeofencingClientProxy.get(context).removeGeofences(ids, null, null);
        logger.error(warn("Failed to find Geofence: " + geofence.getRequestId()));
        continue;
      }

      // Runs before interrogate so the gate sees the entry state left by
      // normalizePendingExitIfStale.
      tsGeofence.normalizePendingExitIfStale(store, "GeofencingService");

      // Verdicts are checked in the order below, and each matched branch ends with continue, so a
      // geofence lands in at most one bucket. Any other verdict falls through to the polygon and
      // notify-flag rules.
      GeofenceTriggerGate.Result res = gate.interrogate(transition, triggeringLocation, lastGoodLocation, tsGeofence, config.getIsMoving(), recentLocations);

      // ENTER for a geofence the gate judges already inside: it is logged, reported as a
      // locationfilter event, and consumed without any state change.
      if (res.verdict == GeofenceTriggerGate.Verdict.IGNORE_DUPLICATE_ENTER) {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Ignoring duplicate geofence ENTER (already inside)"));
        sb.append(boxRow("id=" + tsGeofence.getIdentifier()));
        sb.append(boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
        if (triggeringLocation != null) {
          sb.append(boxRow("📍 Trigger=" + triggeringLocation));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.warn(sb.toString());
        emitGeofenceFilterEvent(context, tsGeofence, transition, triggeringLocation, res, LocationFilterEvent.REASON_GEOFENCE_DUPLICATE_ENTER);
        handledGeofences.add(geofence);
        continue;
      }

      // EXIT the gate judges spurious because the geofence was never entered. It is handled the
      // same way as a duplicate ENTER. The eval numbers (distance, radius, accuracy, outside-by)
      // are logged only when the gate supplied them.
      if (res.verdict == GeofenceTriggerGate.Verdict.IGNORE_SPURIOUS_EXIT_NEVER_ENTERED) {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Ignoring spurious geofence EXIT (never entered)"));
        sb.append(boxRow("id=" + tsGeofence.getIdentifier()));
        sb.append(boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
        sb.append(boxRow("reason=" + res.reason));
        if (res.eval != null) {
          sb.append(boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
              res.eval.distM, res.eval.radiusM, res.eval.accM, res.eval.outsideByM)));
        }
        if (triggeringLocation != null) {
          sb.append(boxRow("📍 Trigger=" + triggeringLocation));
        }
        if (lastGoodLocation != null) {
          sb.append(boxRow("📍 Current=" + lastGoodLocation));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.warn(sb.toString());
        emitGeofenceFilterEvent(context, tsGeofence, transition, triggeringLocation, res, LocationFilterEvent.REASON_GEOFENCE_SPURIOUS_EXIT);
        handledGeofences.add(geofence);
        continue;
      }

      // The path evidence shows a pass through the geofence with a missed ENTER, so the geofence
      // is queued to fire ENTER at res.enterCandidate and then EXIT at the trigger. The candidate
      // is added even when null, which keeps the two lists index-aligned; the firing loop then
      // skips that geofence.
      if (res.verdict == GeofenceTriggerGate.Verdict.MISSED_TRANSIT_PAIR) {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Geofence transit with missed ENTER — firing ENTER from path evidence"));
        sb.append(boxRow("id=" + tsGeofence.getIdentifier()));
        sb.append(boxRow("reason=" + res.reason));
        if (res.enterCandidate != null) {
          sb.append(boxRow("📍 EnterCandidate=" + res.enterCandidate));
        }
        if (triggeringLocation != null) {
          sb.append(boxRow("📍 Trigger=" + triggeringLocation));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.info(sb.toString());
        TSMediaPlayer.getInstance().debug(context, soundId);
        didGeofenceLog = true;
        handledGeofences.add(geofence);
        missedEnterOnlyGeofences.add(tsGeofence);
        missedEnterCandidates.add(res.enterCandidate);
        continue;
      }

      // Queued for EXIT only; the exit-only loop fires EXIT whatever transition the event itself
      // reported.
      if (res.verdict == GeofenceTriggerGate.Verdict.MISSED_TRANSIT_EXIT) {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Geofence transit with missed ENTER — emitting EXIT only"));
        sb.append(boxRow("id=" + tsGeofence.getIdentifier()));
        sb.append(boxRow("reason=" + res.reason));
        sb.append(boxRow("entryState=" + TSGeofence.EntryState.fromInt(tsGeofence.getEntryState())));
        if (res.eval != null) {
          sb.append(boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
              res.eval.distM, res.eval.radiusM, res.eval.accM, res.eval.outsideByM)));
        }
        if (triggeringLocation != null) {
          sb.append(boxRow("📍 Trigger=" + triggeringLocation));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.info(sb.toString());
        TSMediaPlayer.getInstance().debug(context, soundId);
        didGeofenceLog = true;
        handledGeofences.add(geofence);
        missedExitOnlyGeofences.add(tsGeofence);
        continue;
      }

      // The trigger location is not trusted, so the geofence waits for a fresh confirm fix instead
      // of firing now.
      if (res.verdict == GeofenceTriggerGate.Verdict.DEFER_CONFIRM_LOCATION) {
        StringBuilder sb = new StringBuilder();
        sb.append(header("Deferring geofence transition (untrusted trigger location)"));
        sb.append(boxRow("id=" + tsGeofence.getIdentifier()));
        sb.append(boxRow("transition=" + transitionName));
        if (res.eval != null) {
          sb.append(boxRow(String.format("dist=%.1fm radius=%.1fm acc=%.1fm outsideBy=%.1fm",
              res.eval.distM, res.eval.radiusM, res.eval.accM, res.eval.outsideByM)));
        }
        if (triggeringLocation != null) {
          sb.append(boxRow("📍 Trigger=" + triggeringLocation));
        }
        if (lastGoodLocation != null) {
          sb.append(boxRow("📍 LastGood=" + lastGoodLocation));
        }
        sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        logger.warn(sb.toString());
        // An EXIT is marked PENDING_EXIT at once, with notify false, so the store shows the
        // pending exit while the confirm request runs. ENTER and DWELL leave the stored state
        // untouched until confirmed.
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
          tsGeofence.setState(TSGeofence.EntryState.PENDING_EXIT, false, store);
        }
        handledGeofences.add(geofence);
        deferredGeofences.add(tsGeofence);
        continue;
      }

      // For a polygon, the platform geofence only encloses it. ENTER starts polygon monitoring and
      // any other transition, EXIT or DWELL, stops it. No transition is fired for the polygon
      // itself here.
      if (tsGeofence.isPolygon()) {
        handledGeofences.add(geofence);
        didGeofenceLog = true;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
          TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_on");
          geofenceManager.startMonitoringPolygon(tsGeofence);
          geofenceLog.append(boxRow("ENTER containing geofence of Polygon: " + geofence.getRequestId()));
        } else {
          TSMediaPlayer.getInstance().debug(context, "tslocationmanager_chime_short_off");
          geofenceManager.ceasePolygonMonitoringOnEnclosingExit(tsGeofence.getIdentifier(), TSLocationManager.materializeExtras(event.getTriggeringLocation()));
          geofenceLog.append(boxRow("EXIT containing geofence of Polygon: " + geofence.getRequestId()));
        }
        continue;
      }

      // && binds tighter than ||, so each line pairs one transition with its notify flag. When
      // that flag is off, ENTER stores INSIDE and EXIT stores OUTSIDE, both with notify false.
      // DWELL stores nothing, and no event is fired in any of these cases.
      if (transition == Geofence.GEOFENCE_TRANSITION_ENTER && !tsGeofence.getNotifyOnEntry()
          || transition == Geofence.GEOFENCE_TRANSITION_EXIT && !tsGeofence.getNotifyOnExit()
          || transition == Geofence.GEOFENCE_TRANSITION_DWELL && !tsGeofence.getNotifyOnDwell()) {
        // Transition not enabled for this geofence:  just record its state.
        TSGeofence.EntryState state = null;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
          state = TSGeofence.EntryState.INSIDE;

        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
          state = TSGeofence.EntryState.OUTSIDE;
        }
        if (state != null) {
          tsGeofence.setState(state, false, store);
        }
        handledGeofences.add(geofence);
        continue;
      }

      // Reached only when the gate verdict matched none of the branches above and the transition
      // is enabled; the geofence fires with the event's own transition.
      TSMediaPlayer.getInstance().debug(context, soundId);

      geofenceLog.append(boxRow(geofence.getRequestId()));
      didGeofenceLog = true;
      tsGeofences.add(tsGeofence);
    }
    // Removes the consumed geofences from the event's list, leaving the unknown ids and the
    // geofences queued in tsGeofences.
    triggeringGeofences.removeAll(handledGeofences);

    if (didGeofenceLog) {
      geofenceLog.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
      logger.info(geofenceLog.toString());
    }

    // Nothing to fire or confirm, because every geofence was unknown, ignored, a polygon or
    // disabled; release the caller.
    if (tsGeofences.isEmpty() && deferredGeofences.isEmpty() && missedExitOnlyGeofences.isEmpty() && missedEnterOnlyGeofences.isEmpty()) {
      onDone.run();
      return;
    }

    // One locationUpdate per event, emitted before any transition fires and only when something
    // fires now. An event whose geofences were all deferred emits none here.
    if (triggeringLocation != null && (!tsGeofences.isEmpty() || !missedExitOnlyGeofences.isEmpty() || !missedEnterOnlyGeofences.isEmpty())) {
      TSEventBus.get().emit("locationUpdate", new LocationUpdate(triggeringLocation, config.getIsMoving()));
    }

    // Firing order: normal transitions first, then missed-transit pairs, then exit-only EXITs. All
    // of them use the event's trigger and last-good location, except the synthesized ENTER.
    for (TSGeofence geofence : tsGeofences) {
      fireGeofenceTransition(context, geofence, transition, triggeringLocation, lastGoodLocation);
    }

    // Index i pairs each geofence with its ENTER candidate. ENTER fires before EXIT, so the stored
    // state ends at OUTSIDE. A null candidate skips that geofence entirely, EXIT included.
    for (int i = 0; i < missedEnterOnlyGeofences.size(); i++) {
      Location enterLoc = missedEnterCandidates.get(i);
      if (enterLoc == null) {
        continue;
      }
      TSGeofence geofence = missedEnterOnlyGeofences.get(i);
      fireGeofenceTransition(context, geofence, Geofence.GEOFENCE_TRANSITION_ENTER, enterLoc, lastGoodLocation);
      fireGeofenceTransition(context, geofence, Geofence.GEOFENCE_TRANSITION_EXIT, triggeringLocation, lastGoodLocation);
    }

    for (TSGeofence geofence : missedExitOnlyGeofences) {
      fireGeofenceTransition(context, geofence, Geofence.GEOFENCE_TRANSITION_EXIT, triggeringLocation, lastGoodLocation);
    }

    // With nothing deferred, processing ends here; otherwise the confirm callback below is
    // responsible for running onDone.
    if (deferredGeofences.isEmpty()) {
      onDone.run();
      return;
    }

    // Confirm request settings: 3 samples, a 5 s timeout, locations at most 1000 ms old, 10 m
    // desired accuracy, and not persisted.
    int confirmSamples = 3;
    int confirmTimeoutS = 5;
    long confirmMaxAgeMs = 1000;
    double confirmAccuracy = 10.0;

    // Both callbacks run onDone, so the caller is released whether the confirm fix arrives or
    // fails. The event-time lastGoodLocation is passed as the previous trigger, so the confirm fix
    // is compared with the reference point from when the event arrived.
    TSLocationCallback callback = new TSLocationCallback() {
      @Override
      public void onLocation(final LocationEvent locationEvent) {
        evaluateDeferredTransitions(context, gate, deferredGeofences, transition, locationEvent.getLocation(), lastGoodLocation);
        onDone.run();
      }

      @Override
      public void onError(Integer error) {
        // On error every deferred geofence is dropped, and an EXIT already marked PENDING_EXIT
        // keeps that state.
        logger.warn(warn("Geofence confirm-location failed; ignoring deferred transitions code=" + error));
        onDone.run();
      }
    };

    TSGeofenceTriggerRequest req = new TSGeofenceTriggerRequest.Builder(context)
        .setSamples(confirmSamples)
        .setPersist(false)
        .setMaximumAge(confirmMaxAgeMs)
        .setDesiredAccuracy(confirmAccuracy)
        .setTimeout(confirmTimeoutS)
        .setCallback(callback)
        .build();

    locationManager.getCurrentPosition(req);
  }

  /**
   * Reports a gate rejection as a locationfilter event that carries the trigger location, the
   * source reason string and the gate's numbers. It returns without doing anything when there is
   * no trigger location. Any failure while building or emitting the event is logged, not thrown.
   */
  public static void emitGeofenceFilterEvent(
      @NonNull final Context context,
      @NonNull final TSGeofence geofence,
      final int transition,
      final Location trigger,
      @NonNull final GeofenceTriggerGate.Result gateResult,
      @NonNull final String source
  ) {
    if (trigger == null) {
      return;
    }
    try {
      TSLocation tsLoc = TSLocationManager.getInstance(context).buildTSLocation(1, trigger, null);
      LocationEvent locationEvent = LocationEvent.buildWithTSLocation(tsLoc);

      // Any transition other than ENTER is labeled EXIT.
      String transitionName = (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "ENTER" : "EXIT";
      // -1 marks distance and outside-by as unknown when the gate gave no eval.
      LocationFilterEvent.GeofenceFilter geo = new LocationFilterEvent.GeofenceFilter(
          geofence.getIdentifier(),
          transitionName,
          gateResult.reason,
          (gateResult.eval != null) ? gateResult.eval.distM : -1f,
          geofence.getRadius(),
          (gateResult.eval != null) ? gateResult.eval.outsideByM : -1f
      );

      // Accuracy is -1 when the trigger fix reports none.
      LocationFilterEvent ev = new LocationFilterEvent(
          locationEvent,
          source,
          trigger.hasAccuracy() ? trigger.getAccuracy() : -1d,
          -1d,
          geo
      );

      EventManager.getInstance(context).emit("locationfilter", ev);
    } catch (Exception e) {
      logger.error(error(e.getMessage()), e);
    }
  }

  /**
   * Commits one transition. It logs diagnostics, writes the new entry state to the store, then
   * builds a TSLocation tagged with the geofence event. It dispatches that location and posts a
   * GeofenceEvent on the default EventBus. A null trigger location stops it before any state
   * change.
   */
  public static void fireGeofenceTransition(
      @NonNull final Context context,
      @NonNull final TSGeofence geofence,
      final int transition,
      final Location triggeringLocation,
      @Nullable final Location lastLocation
  ) {
    if (triggeringLocation == null) {
      logger.warn(warn("Geofence transition with null triggeringLocation <IGNORED>: " + geofence.getIdentifier()));
      return;
    }

    GeofenceStore store = GeofenceStore.getInstance(context);
    logCenterDistance("Trigger vs Geofence center: " + geofence.getIdentifier(), transition, triggeringLocation, geofence);
    logLocationComparison("Trigger vs last location: " + geofence.getIdentifier(), triggeringLocation, lastLocation);

    // Persist state change
    TSGeofence.EntryState state;
    // notify is true only for ENTER; EXIT and DWELL store their state with notify false.
    boolean notify = true;
    if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
      state = TSGeofence.EntryState.INSIDE;
    } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
      state = TSGeofence.EntryState.OUTSIDE;
      notify = false;
    } else {
      // DWELL keeps the current entry state.
      state = TSGeofence.EntryState.fromInt(geofence.getEntryState());
      notify = false;
    }
    // State is written before any event is built, so it stays written even if building the event
    // later throws JSONException.
    geofence.setState(state, notify, store);

    // Emit BG event
    TSLocation tsLocation = new TSLocation(context, 5, triggeringLocation);
    tsLocation.addGeofencingEvent(transition, geofence);

    try {
      // A JSONException here skips both the dispatch and the GeofenceEvent post.
      LocationEvent locationEvent = LocationEvent.buildWithTSLocation(tsLocation);
      GeofenceEvent geofenceEvent = new GeofenceEvent(transition, geofence, locationEvent);

      LocationDispatcher.getInstance(context).dispatch(tsLocation, false);

      // Post the geofence event.
      EventBus.getDefault().post(geofenceEvent);
    } catch (JSONException e) {
      e.printStackTrace();
      logger.error(error(e.getMessage()), e);
    }

  }

  /**
   * Diagnostic only. It subtracts the fix's accuracy from the distance to get the closest the
   * device could be to the center, then subtracts the radius. Example: dist 120 m, accuracy 30 m
   * and radius 100 m give minPossibleDist 90 and a value of -10, so the device could be 10 m
   * inside. A fix with no accuracy counts it as 0.
   */
  public static void logCenterDistance(
      @NonNull final String header,
      final int transition,
      final Location triggeringLocation,
      final TSGeofence geofence
  ) {
    if (triggeringLocation == null || geofence == null) {
      return;
    }

    Location center = new Location("geofence-center");
    center.setLatitude(geofence.getLatitude());
    center.setLongitude(geofence.getLongitude());

    float distM = triggeringLocation.distanceTo(center);
    float radiusM = geofence.getRadius();
    float acc = triggeringLocation.hasAccuracy() ? triggeringLocation.getAccuracy() : 0f;
    // Clamped at 0: dist 20 m with accuracy 50 m gives 0, so outsideBy becomes minus the radius.
    float minPossibleDist = Math.max(0f, distM - acc);

    float outsideBy = minPossibleDist - radiusM;

    // Only the label changes with the transition; the value is minPossibleDist minus the radius in
    // both cases.
    String side = (transition == Geofence.GEOFENCE_TRANSITION_ENTER) ? "inside" : "outside";

    long triggerAgeMs = TSLocationManager.locationAge(triggeringLocation);

    StringBuilder sb = new StringBuilder();
    sb.append(header(header));
    sb.append(boxRow("📍 Trigger=" + triggeringLocation));
    sb.append(boxRow(("dist=" + distM + "m radius=" + radiusM + "m")));
    sb.append(boxRow(("minPossibleDist=" + minPossibleDist + "m " + "(" + side + "By" + "=" + outsideBy + "m)")));
    sb.append(boxRow(("triggerAge=" + triggerAgeMs + "ms provider=" + triggeringLocation.getProvider())));
    sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    logger.info(sb.toString());
  }

  /**
   * Logs how far apart two fixes are and the speed needed to travel between them. Nothing is
   * logged if either fix is null or they are less than 1 m apart.
   */
  public static void logLocationComparison(
      @NonNull final String header,
      final Location locationA,
      final Location locationB
  ) {
    if (locationA == null || locationB == null) {
      return;
    }

    float distanceM = locationA.distanceTo(locationB);
    if (distanceM < 1.0) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append(header(header));

    String accA = locationA.hasAccuracy() ? String.valueOf(locationA.getAccuracy()) : "n/a";
    long ageA = TSLocationManager.locationAge(locationA);

    sb.append(boxRow("A: " + locationA.getLatitude() + "," + locationA.getLongitude() + " acc=" + accA + " age=" + ageA + "ms provider=" + locationA.getProvider()));

    // A zero or negative time on B counts as no timestamp; its age then shows as n/a and no speed
    // is derived.
    boolean bHasAge = locationB.getTime() > 0;
    String providerB = (locationB.getProvider() != null) ? locationB.getProvider() : "n/a";
    String accB = locationB.hasAccuracy() ? String.valueOf(locationB.getAccuracy()) : "n/a";

    if (bHasAge) {
      long ageB = TSLocationManager.locationAge(locationB);
      sb.append(boxRow("B: " + locationB.getLatitude() + "," + locationB.getLongitude() + " acc=" + accB + " age=" + ageB + "ms provider=" + providerB));
    } else {
      sb.append(boxRow("B: " + locationB.getLatitude() + "," + locationB.getLongitude() + " acc=" + accB + " age=n/a provider=" + providerB));
    }

    // Locale.US keeps the decimal separator a period whatever the device locale.
    sb.append(boxRow(String.format(Locale.US, "distance=%.1fm", distanceM)));

    if (locationA.getTime() > 0 && bHasAge) {
      // Positive when A is newer than B; the speed below uses the absolute gap.
      long deltaT = (locationA.getTime() - locationB.getTime());
      double absDtS = Math.abs(deltaT) / 1000.0;

      double requiredSpeedMs = Double.POSITIVE_INFINITY;
      // Speed is derived only for gaps over 0.5 s. Example: 300 m in 20 s is 15 m/s, or 54 km/h.
      // Gaps of 0.5 s or less report infinity instead.
      if (absDtS > 0.5) { // avoid insane numbers for tiny dt
        requiredSpeedMs = distanceM / absDtS;
      }

      double requiredSpeedKmh = Double.isFinite(requiredSpeedMs) ? (requiredSpeedMs * 3.6) : Double.POSITIVE_INFINITY;

      sb.append(boxRow("Δt(A-B)=" + deltaT + "ms"));
      if (Double.isFinite(requiredSpeedMs)) {
        sb.append(boxRow(String.format(Locale.US, "requiredSpeed=%.2f m/s (%.1f km/h)", requiredSpeedMs, requiredSpeedKmh)));
      } else {
        sb.append(boxRow("requiredSpeed=∞ (Δt too small)"));
      }
    } else {
      sb.append(boxRow("Δt(A-B)=n/a (missing timestamp)"));
      sb.append(boxRow("requiredSpeed=n/a"));
    }

    sb.append("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    logger.info(sb.toString());
  }

  public final static int RECENT_WINDOW_MS_SAMPLE_COUNT = 5;

  /**
   * 900000 ms is 15 minutes: how far back handleGeofencingEvent looks for recent locations to pass
   * to the gate.
   */
  public final static long RECENT_WINDOW_MS = 900000L;

  /**
   * The most recent locations fetched for one geofencing event.
   */
  public final static int RECENT_LOCATION_LIMIT = 50;
}
