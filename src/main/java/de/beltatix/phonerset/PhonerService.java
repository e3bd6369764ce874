/*
 * Keeps the control connections to the remote units open as a started Android service and relays
 * between them and the app's screens. onCreate reads the stored address, port and location,
 * registers PhonerServiceReceiver and opens connection 0, the primary one. Each connection hands
 * its decoded messages to its own PhonerServiceHandler, which calls handleProtocolMessage;
 * messages it does not consume go to messageToMainActivity as a STATUS_UPDATE broadcast. A login
 * on connection 0 opens the pretalk audio stream and the audio-codec connections, and schedules
 * follow-up requests for studio names, studio selection and line states. The receiver turns the
 * screens' commands into protocol messages, and studioInfo and controlProtocols are the state that
 * every one of these paths reads and changes.
 */
package de.beltatix.phonerset;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.AudioCodec.AudioCodecLoginResponse;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.ControlConnection.UDPClient;
import de.beltatix.phonerset.ControlProtocol.ControlProtocol;
import de.beltatix.phonerset.ControlProtocol.PhonelightProtocol;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAllLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecSetAudio;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecsLineInfo;
import de.beltatix.phonerset.PhonelightMessages.PhonelightContentFilterInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDTMF;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDatabaseInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDialAccept;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDisconnectCallerLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDrop;
import de.beltatix.phonerset.PhonelightMessages.PhonelightHoldReady;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLocationStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockAllLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLockLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginErrorResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginRequest;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightOccupyChannel_Audioline;
import de.beltatix.phonerset.PhonelightMessages.PhonelightRequestAllLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightRequestStudioNamesInfo;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSelectStudio;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSelectStudioStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioNamesInfo;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;
import de.beltatix.phonerset.PhonelightMessages.PhonelightUnitBusyStatus;
import de.beltatix.phonerset.SQLServer.DatabaseCredentials;
import de.beltatix.phonerset.studio.DatabaseConfig;
import de.beltatix.phonerset.studio.StudioConfig;
import de.beltatix.phonerset.studio.StudioInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PhonerService extends Service {
    private static final String TAG = "PHONER_SERVICE";

    // UDP pretalk stream
    public UDPClient pretalkStreamClient;
    /**
     * Port of the open pretalk stream, or 0 while none is open; initPretalk treats 0 as "no
     * stream" when it decides whether to open or replace one.
     */
    public int remoteAudioPort = 0;

    private final int location = 0;

    /**
     * Set only when connection 0 logs in. It narrows the on-air range to lines up to 6 and adds
     * the codec on-air line. It also adds the delayed studio-select request, and it makes a studio
     * choice from the UI go to the device instead of switching locally.
     */
    private boolean isMagicCore = false;

    /**
     * Position 0 is the primary connection made in onCreate, and the audio-codec connections are
     * appended after it. A message's origin value is used as an index into this list.
     */
    public ArrayList<ControlProtocol> controlProtocols = new ArrayList<>();

    // BroadcastReceiver receiving messages sent by activities
    BroadcastReceiver mainActivityReceiver;

    /**
     * Debounce state for single line-status updates. Statuses arriving within 50 ms are collected
     * in updatedLines and announced in one broadcast, from one scheduler thread for all of them.
     */
    private static final ScheduledExecutorService linesUpdateScheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * The debounce broadcast scheduled by the last single line status. A newer status cancels it
     * if it has not started yet, so only the last one in a burst runs.
     */
    ScheduledFuture pendingLinesUpdateTask;
    /** Sends a login's studio data 200 ms later; cancelled when the service ends, so no old data follows. */
    private Timer updateStudioInfoTimer;
    /**
     * Caller lines changed since the last debounced broadcast, in arrival order and possibly with
     * the same line more than once. The scheduled task empties it after broadcasting.
     */
    private ArrayList<CallerLine> updatedLines = new ArrayList<>();

    /**
     * The studio, caller-line and database state shared by the protocol handler, the timers and
     * the receiver. Broadcasts attach this same object as their StudioUpdate extra.
     */
    private final StudioInfo studioInfo = new StudioInfo();

    // Database related
    ArrayList<DatabaseConfig> databaseConfigs;

    public PhonerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding always throws, so the service can only be started, and it is reached through the
        // broadcasts its receiver accepts.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The address and port fall back to the given defaults only when the preference has never
        // been stored.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ipAddress = sharedPrefs.getString(getString(R.string.device_ip_address), "192.168.96.102");
        final int port = sharedPrefs.getInt(getString(R.string.device_control_port), 10300);
        // This local value, not the location field, is the location the primary connection logs in
        // with.
        final int location = sharedPrefs.getInt(getString(R.string.device_location), 0);

        databaseConfigs = new ArrayList<>();

        IntentFilter intentFilter = getIntentFilter();
        // Register receiver
        mainActivityReceiver = new PhonerServiceReceiver();
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, so only this app's commands
        // reach the receiver. It must be registered before onDestroy runs, because onDestroy
        // unregisters it without a check.
        registerReceiver(mainActivityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // start initial control protocol instance
        addControlProtocol(new ConnectionDetails(ipAddress, port), location, true);
    }

    /**
     * Each of these twelve actions has a matching case in PhonerServiceReceiver.onReceive. An
     * action added here without a case there is received and then ignored.
     */
    private static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DIAL_ACCEPT");
        intentFilter.addAction("DROP");
        intentFilter.addAction("SET_AUDIO_LINE");
        intentFilter.addAction("LOCK_LINE");
        intentFilter.addAction("HOLD_READY");
        intentFilter.addAction("DTMF");
        intentFilter.addAction("TRANSFER_CALL");
        intentFilter.addAction("LOCKALL_CALLER_LINES");
        intentFilter.addAction("DISCONNECT_CALLER_LINES");
        intentFilter.addAction("STUDIO_SELECT");
        intentFilter.addAction("SEND_DATABASE_INFORMATION");
        intentFilter.addAction("API_REQUEST");
        return intentFilter;
    }

    public String getPrimaryIP() {
        // The IP of connection 0. It throws if the list is empty, so it is only usable after
        // onCreate has added the primary connection.
        return Objects.requireNonNull(controlProtocols.get(0)).connectionDetails.ip;
    }

    /**
     * Called with the audio port from each primary login. With no stream and a non-zero port it
     * opens a muted stream. With a stream already open it closes it and starts again, for example:
     * with port 5000 open, a login with 5002 or with 5000 reopens on that port. A login with 0
     * only closes the stream, and with no stream and port 0 nothing happens.
     */
    public void initPretalk(final int audio_port) {
        if(remoteAudioPort == 0 && audio_port != 0) {
            try {
                pretalkStreamClient = new UDPClient(new ConnectionDetails(getPrimaryIP(), audio_port));
                remoteAudioPort = audio_port;
            } catch (Exception e) {
                remoteAudioPort = 0;
                // The port is reset first, so a later login can try again; the failure then
                // reaches the caller as an unchecked exception.
                throw new RuntimeException(String.format("Could not create UDP connection %s:%d : %s", getPrimaryIP(), audio_port, e));
            }
            // The stream starts muted. The line-status handlers unmute it once at least one caller
            // line is in pretalk.
            pretalkStreamClient.mute(true);
            pretalkStreamClient.startThreads();
        } else if(pretalkStreamClient != null){
            // An existing stream is closed and cleared, and the port reset to 0. For a non-zero
            // port, the recursive call then takes the first branch and opens the stream on the new port.
            pretalkStreamClient.close();
            pretalkStreamClient = null;
            remoteAudioPort = 0;
            initPretalk(audio_port);
        }
    }

    private void addACControlProtocol(ConnectionDetails connectionDetails, int acConnectionIdx) {
        // The codec connection logs in with the location of connection 0. With replace set, each
        // call opens a new connection.
        ControlProtocol cp = addControlProtocol(connectionDetails, controlProtocols.get(0).getLocation());
        // The codec index is added only if the connection does not already manage it, so a
        // repeated index is recorded once.
        if (!cp.managedACConnectionIdx.contains(acConnectionIdx)) {
            cp.addManagedACConnectionIdx(acConnectionIdx);
        }
    }

    /**
     * start a new connection to specified IP
     * @param connectionDetails IP and port of remote unit
     * @param location  the location where this connection will log in
     */
    private ControlProtocol addControlProtocol(ConnectionDetails connectionDetails, int location) {
        return addControlProtocol(connectionDetails, location, true);
    }

    /**
     * With replace true it always makes a new connection. With false it first looks in the list
     * for a matching entry and reuses it. It returns null when making the connection throws
     * IOException, and in that case nothing is added.
     */
    private ControlProtocol addControlProtocol(ConnectionDetails connectionDetails, int location, boolean replace) {
        ControlProtocol cp = null;
        if(!replace) {
            cp = controlProtocols.stream().filter(protocol -> protocol.equals(connectionDetails)).findFirst().orElse(null);
        }
        // create control protocol instance
        if(cp == null) {
            try {
                // The index handed to the protocol is the slot it will take in controlProtocols.
                // It is started before it is appended, and a failed start leaves the list
                // unchanged.
                int index = controlProtocols.size();
                cp = initControlProtocol(index, connectionDetails, location);
                cp.start();
                controlProtocols.add(cp);
            } catch (IOException ignored) {
            }
        }
        return cp;
    }

    private ControlProtocol initControlProtocol(int index, ConnectionDetails connectionDetails, int location) throws IOException {
        // Each connection gets its own handler, and each handler holds this service only weakly.
        PhonerServiceHandler phonerServiceHandler = new PhonerServiceHandler(this);
        return new PhonelightProtocol(this, index, connectionDetails, location, true, true, phonerServiceHandler);
    }

    /**
     * Builds the broadcast for a rejected login. For example, result 2 gives "Workplace already
     * occupied.", and any code outside 1 to 4 gives the generic text.
     */
    private static Intent handleLoginError(PhonelightLoginErrorResponse phonelightMessage, int origin) {
        Intent intent = new Intent();
        intent.setAction("de.beltatix.phonerset.device.protocol");

        Log.d(TAG, String.format("handleLoginError: %s [%d]", phonelightMessage.softwareApplication, phonelightMessage.result));
        String msg = switch (phonelightMessage.result) {
            case 1 -> "No Phone Socket available.";
            case 2 -> "Workplace already occupied.";
            case 3 -> "Workplace number invalid.";
            case 4 -> "Software Option not available.";
            default -> "Unhandled communication error.";
        };
        // A rejection on the primary connection is sent as an ERROR extra, and one on any other
        // connection as a warning extra.
        intent.putExtra(origin == 0 ? "ERROR" : "warning", msg);
        return intent;
    }

    /**
     * Returns true when the message is consumed here, and false so that the handler passes it on
     * to messageToMainActivity. Broadcasts are collected in intents and sent only at the end,
     * after the shared state has been updated.
     */
    private boolean handleProtocolMessage(PhonelightMessage phonelightMessage, int origin) {
        ArrayList<Intent> intents = new ArrayList<>();

        boolean handled = false;
        if(phonelightMessage instanceof PhonelightLoginResponse) {
            Intent intent = new Intent();
            intent.setAction("API_UPDATE");
            PhonelightLoginResponse phonelightLoginResponse = (PhonelightLoginResponse)phonelightMessage;
            // The pretalk stream, the codec connections and the scheduled studio requests follow
            // only a login on the primary connection.
            if(origin == 0) {
                // Init audio-stream controlConnection for local unit only.
                initPretalk(phonelightLoginResponse.audioPort);

                // init audioCODEC connections if any
                if(!phonelightLoginResponse.acConnectionConfigs.isEmpty()) {
                    // Each codec configuration in the login becomes its own connection, with that
                    // configuration's index recorded as managed by it.
                    phonelightLoginResponse.acConnectionConfigs.forEach(acConnectionConfig -> addACControlProtocol(acConnectionConfig.connectionDetails, acConnectionConfig.getIndex()));
                }

                ControlProtocol protocol = controlProtocols.get(0);
                if (protocol != null) {
                    // A new scheduler is made on each primary login: two threads when both delayed
                    // tasks may run (MagicCore), one otherwise.
                    isMagicCore = phonelightLoginResponse.softwareApplication == PhonerCommands.DEVICE.MAGIC_CORE;
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(isMagicCore?2:1);
                    if (phonelightLoginResponse.supportStudioNames()) {
                        scheduler.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // The names request at 300 ms goes out only if no names have
                                // arrived by then.
                                if (!studioInfo.hasStudioNames()) {
                                    Message message = Message.obtain();
                                    message.what = PhonerCommands.ACTIONS.STUDIO_NAME_INFO.ordinal();
                                    message.obj = new PhonelightRequestStudioNamesInfo(phonelightLoginResponse.location);
                                    protocol.send(message);
                                }
                            }
                        }, 300, TimeUnit.MILLISECONDS);
                    }
                    if (isMagicCore) {
                        scheduler.schedule(() ->
                        {
                            // At 275 ms, if no studio configuration has arrived yet, the device is
                            // asked to select the current studio's number. That current studio
                            // must already exist at that point.
                            if (!studioInfo.configReceived()) {
                                Message message = Message.obtain();
                                message.what = PhonerCommands.ACTIONS.STUDIO_SELECTION.ordinal();
                                message.obj = new PhonelightSelectStudio(phonelightLoginResponse.location, studioInfo.getCurrentStudio().getStudioNumber());
                                protocol.send(message);
                            }
                        }, 275, TimeUnit.MILLISECONDS);
                    }
                }
            }
            if(origin == 0) {
                // update register-able to UI activity
                studioInfo.update(phonelightLoginResponse);

                // With studio-name support, the studio extras go out only from the 200 ms timer
                // task, in a copy of this update that carries them and the line states.
                if(phonelightLoginResponse.supportStudioNames()) {
                    // Kept in a field so that onDestroy can cancel a pending run.
                    updateStudioInfoTimer = new Timer();
                    updateStudioInfoTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if(!studioInfo.hasStudioNames()) {
                                // The copy is made when the timer fires, 200 ms later, so it also
                                // carries the SystemIndex, DeviceInfo and OnAirLines extras added
                                // below. It is sent only if the names are still missing; when they
                                // have arrived, the studio-names branch has already broadcast
                                // them.
                                Intent studioIntent = new Intent(intent);
                                studioIntent.putExtra("StudioUpdate", studioInfo);
                                studioIntent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());
                                // As with the names, the rebuilt cards take the line states.
                                studioIntent.putExtra("LineUpdate", "all");
                                LocalBroadcastManager.getInstance(PhonerService.this).sendBroadcast(studioIntent);
                            }
                        }
                    }, 200);
                } else {
                    // Without studio-name support, the studio data travels at once in the login
                    // broadcast itself.
                    intent.putExtra("StudioUpdate", studioInfo);
                    intent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());
                }
                intent.putExtra("SystemIndex", phonelightLoginResponse.systemIndex);
                intent.putExtra("DeviceInfo", new DeviceInfo(phonelightLoginResponse.softwareApplication));
            }

            // Every login, from the primary or a codec connection, makes that same connection
            // request all line states 20 ms later.
            ControlProtocol originProtocol = controlProtocols.get(origin);
            if (originProtocol != null) {
                Timer lineStateRequestTimer = new Timer();
                lineStateRequestTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = Message.obtain();
                        message.what = PhonerCommands.ACTIONS.GET_ALL_LINE_STATUS.ordinal();
                        message.obj = new PhonelightRequestAllLineStatus(phonelightLoginResponse.location);
                        originProtocol.send(message);
                    }
                }, 20);
            }
            int firstPretalkAudioLine = ProjectDefines.FIRST_PRETALK_AUDIO_LINE;
            int lastPretalkAudioLine = ProjectDefines.LAST_PRETALK_AUDIO_LINE;
            int firstOnairAudioLine = ProjectDefines.FIRST_ONAIR_AUDIO_LINE;
            int lastOnairAudioLine = (isMagicCore ? 6 : ProjectDefines.LAST_ONAIR_AUDIO_LINE);
            if(phonelightLoginResponse.softwareApplication == PhonerCommands.DEVICE.THIPPRO) {
                firstPretalkAudioLine = 35;
                lastPretalkAudioLine = 66;
                lastOnairAudioLine = 34;
            }

            ArrayList<Integer> pretalkAudioLines = new ArrayList<>();
            ArrayList<Integer> onAirAudioLines = new ArrayList<>();
            ArrayList<Integer> mixminusAudioLines = new ArrayList<>();
            // The pretalk list takes the device's range first and then the phoner pretalk range.
            for(int i = firstPretalkAudioLine; i <= lastPretalkAudioLine; i++) {
                pretalkAudioLines.add(i);
            }
            for(int i = ProjectDefines.FIRST_PHONER_PRETALK_AUDIO_LINE; i <= ProjectDefines.LAST_PHONER_PRETALK_AUDIO_LINE; i++) {
                pretalkAudioLines.add(i);
            }

            for(int i = firstOnairAudioLine; i <= lastOnairAudioLine; i++) {
                onAirAudioLines.add(i);
            }
            // MagicCore adds its codec on-air line after the range. For example, with a range of 1
            // to 6 the list holds seven entries.
            if(isMagicCore) {
                onAirAudioLines.add(ProjectDefines.MAGIC_CORE_CODEC_ONAIR_AUDIO_LINE);
            }
            intent.putExtra("OnAirLines", onAirAudioLines);

            intents.add(intent);
            handled = true;
        }   else if(phonelightMessage instanceof AudioCodecLoginResponse) {
            // Only a codec login on the primary connection broadcasts studio and device data. On
            // other connections the message is still consumed, so nothing is forwarded.
            if(origin == 0) {
                Intent intent = new Intent();
                intent.setAction("API_UPDATE");
                AudioCodecLoginResponse audioCodecLoginResponse = (AudioCodecLoginResponse)phonelightMessage;

                // update register-able to UI activity
                studioInfo.update(audioCodecLoginResponse);

                intent.putExtra("StudioUpdate", studioInfo);
                intent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());

                intent.putExtra("DeviceInfo", new DeviceInfo(audioCodecLoginResponse.softwareApplication));

                intents.add(intent);
            }
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightLoginErrorResponse) {
            Intent intent = handleLoginError((PhonelightLoginErrorResponse)phonelightMessage, origin);
            intents.add(intent);
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightLoginRequest) {
            Intent intent = new Intent();
            // A login request from the unit is answered with a RESTART_SERVICE broadcast, and the
            // message is consumed.
            intent.setAction("RESTART_SERVICE");
            intents.add(intent);
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightAllLineStatus) {
            ArrayList<PhonelightLineStatus> lineStatuses = ((PhonelightAllLineStatus)phonelightMessage).getLineStatuses();
            // With no studio (none assigned to this workplace) every status is skipped.
            lineStatuses.stream().filter(lineStatus -> studioInfo.getCurrentStudio() != null).forEach(lineStatus -> {
                CallerLine callerLine = studioInfo.getCurrentStudio().getCallerLines().find(lineStatus);
                if(callerLine != null) {
                    // The stored number, names, city and label overwrite the incoming status's
                    // values for them. An all-lines refresh therefore changes only the line state,
                    // and the caller details already held for that line stay.
                    PhonelightLineStatus oldStatus = callerLine.getLineStatus();
                    lineStatus.phoneNumber = oldStatus.phoneNumber;
                    lineStatus.name = oldStatus.name;
                    lineStatus.firstName = oldStatus.firstName;
                    lineStatus.city = oldStatus.city;
                    lineStatus.setLineLabel(oldStatus.getLineLabel());

                    callerLine.setStatus(lineStatus);
                }
                if(pretalkStreamClient != null) {
                    // The stream is muted only when no caller line of the current studio is in
                    // pretalk. With one line in pretalk, allMatch is false and audio plays.
                    boolean allMuted = studioInfo.getCurrentStudio().getCallerLines().getAll().stream().allMatch(callerLineItem -> !callerLineItem.isInPretalk());
                    pretalkStreamClient.mute(allMuted);
                }
            });
            // This branch leaves handled false. After the "all" update, the handler therefore also
            // sends the message to messageToMainActivity under PL_ALL_LINES_STATUS.
            Intent intent = new Intent();
            intent.setAction("API_UPDATE");
            intent.putExtra("LineUpdate", "all");
            intents.add(intent);
            Log.d(TAG, String.format("handleProtocolMessage: allLineStatus emitted"));
        }   else if(phonelightMessage instanceof PhonelightLineStatus) {
            PhonelightLineStatus status = (PhonelightLineStatus)phonelightMessage;
            // With no current studio, or a line it does not know, the status is dropped.
            CallerLine callerLine = studioInfo.getCurrentStudio() == null ? null : studioInfo.getCurrentStudio().getCallerLines().find(status);
            if(callerLine != null) {
                callerLine.setStatus(status);
                if(pretalkStreamClient != null) {
                    boolean mute = studioInfo.getCurrentStudio().getCallerLines().getAll().stream().allMatch(callerLineItem -> !callerLineItem.isInPretalk());
                    pretalkStreamClient.mute(mute);
                }
                // Debounce: each status cancels the pending broadcast and schedules a new one 50
                // ms later. For example, statuses at 0, 20 and 40 ms lead to a single broadcast
                // near 90 ms with three entries.
                updatedLines.add(callerLine);

                if(pendingLinesUpdateTask != null && !pendingLinesUpdateTask.isDone()) {
                    // With false, a broadcast that has already started is allowed to finish and is
                    // not interrupted.
                    pendingLinesUpdateTask.cancel(false);
                }
                pendingLinesUpdateTask = linesUpdateScheduler.schedule(() -> {
                    if(updatedLines.size() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("API_UPDATE");
                        // One entry sends that line's tag, and more than one sends "all". Two
                        // statuses for the same line also count as two, which gives "all".
                        intent.putExtra("LineUpdate", updatedLines.size() == 1 ? updatedLines.get(0).getTag() : "all");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        updatedLines.clear();
                    }
                }, 50, TimeUnit.MILLISECONDS);
            }
            // Also marked handled when the line or the studio is unknown, so nothing is forwarded
            // in that case.
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightAudioCodecsLineInfo) {
            // Codec line info is consumed here, so nothing is broadcast or forwarded for it.
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightStudioNamesInfo) {
            studioInfo.setStudioNames((PhonelightStudioNamesInfo)phonelightMessage);
            Intent intent = new Intent();
            intent.setAction("API_UPDATE");
            intent.putExtra("StudioUpdate", studioInfo);
            intent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());
            intent.putExtra("LineUpdate", "all");
            intents.add(intent);
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightSelectStudioStatus) {
            PhonelightSelectStudioStatus selectStatus = (PhonelightSelectStudioStatus)phonelightMessage;
            // The device names the studio by index. An index this side does not know changes
            // nothing but is still consumed.
            StudioConfig studioConfig = studioInfo.findStudio(selectStatus.studioIdx);
            if(studioConfig == null) {
                // oupps, our studio configuration is out of sync with the PL device, because we don't know the studio this PL wants us to use
                Log.d(TAG, String.format("handleProtocolMessage: Studio not found."));
            } else {
                studioConfig.update(selectStatus);
                // todo : push this on top of a global studio-stack in case of MagicCore
                studioInfo.setCurrentStudio(studioConfig);

                Intent intent = new Intent();
                intent.setAction("API_UPDATE");
                intent.putExtra("StudioUpdate", studioInfo);
                intent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());
                intent.putExtra("LineUpdate", "all");
                intents.add(intent);
            }
            handled = true;
        }   else if(phonelightMessage instanceof PhonelightDatabaseInformation) {
            PhonelightDatabaseInformation databaseInfo = (PhonelightDatabaseInformation)phonelightMessage;
            // The stored entry for this index is updated in place, or created if it is new.
            DatabaseConfig databaseConfig = saveDatabaseConfig(databaseInfo.databaseIdx, databaseInfo.isActive, databaseInfo.server, databaseInfo.database, databaseInfo.user, databaseInfo.password, databaseInfo.useContentFilter);

            // Every studio whose databaseIndex matches now shares this one DatabaseConfig
            // instance, so later updates to it reach all of them.
            studioInfo.getStudioConfigList().stream().filter(studioConfig -> studioConfig.databaseIndex == databaseInfo.databaseIdx).forEach(studioConfig -> {
                studioConfig.setDatabaseConfig(databaseConfig);
            });

            Intent intent = new Intent();
            intent.setAction("API_UPDATE");
            intent.putExtra("StudioUpdate", studioInfo);
            intent.putExtra("LineUpdate", "all");
            intents.add(intent);

            handled = true;
        } else if(phonelightMessage instanceof PhonelightContentFilterInformation) {
            // Content-filter data is stored without any broadcast.
            studioInfo.setContentFilter((PhonelightContentFilterInformation) phonelightMessage);
            handled = true;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sent through LocalBroadcastManager, so only receivers in this app's process that
        // registered with it receive these.
        intents.forEach(intent -> broadcastManager.sendBroadcast(intent));

        return handled;
    }

    /**
     * Finds the entry with this index, or appends an empty one, then overwrites all six settings.
     * A repeated index therefore updates one shared object rather than adding a second.
     */
    public DatabaseConfig saveDatabaseConfig(int databaseIndex, boolean isActive, String server, String database, String user, String password, boolean useContentFilter) {
        DatabaseConfig databaseConfig = databaseConfigs.stream().filter(config -> config.getIndex() == databaseIndex).findFirst().orElseGet(() -> {
            DatabaseConfig emptyConfig = DatabaseConfig.getEmpty(databaseIndex);
            databaseConfigs.add(emptyConfig);
            return emptyConfig;
        });

        databaseConfig.setActive(isActive);
        databaseConfig.setServer(server);
        databaseConfig.setDatabase(database);
        databaseConfig.setUser(user);
        databaseConfig.setPassword(password);
        databaseConfig.setUseContentFilter(useContentFilter);

        return databaseConfig;
    }

    /**
     * message the main activity
     * @param phonelightMessage ControlProtocol message
     */
    private void messageToMainActivity(PhonelightMessage phonelightMessage) {
        // Each message goes out as a STATUS_UPDATE broadcast, under a key chosen by its type. A
        // type matched by none of the branches is still broadcast, with no extra.
        Intent intent = new Intent("STATUS_UPDATE");
        if(phonelightMessage instanceof PhonelightLoginResponse) {
            intent.putExtra("PL_LOGIN_RESPONSE", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightLoginErrorResponse) {
            intent.putExtra("PL_LOGIN_ERROR_RESPONSE", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightLoginRequest) {
            intent.putExtra("PL_LOGIN_REQUEST", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightLineStatus) {
            // A line status is stored in studioInfo before the pretalk mute is recomputed, so the
            // check sees the new state.
            studioInfo.setLineStatus((PhonelightLineStatus)phonelightMessage);
            if(pretalkStreamClient != null) {
                boolean mute = studioInfo.getCurrentStudio().getCallerLines().getAll().stream().allMatch(callerLineItem -> !callerLineItem.isInPretalk());
                pretalkStreamClient.mute(mute);
            }
            intent.putExtra("LINE_STATUS", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightLocationStatus) {
            intent.putExtra("PL_LOCATION_STATUS", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightDialAccept) {
            intent.putExtra("PL_DIAL_ACCEPT", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightAllLineStatus) {
            intent.putExtra("PL_ALL_LINES_STATUS", phonelightMessage);
        }   else if(phonelightMessage instanceof PhonelightUnitBusyStatus) {
            intent.putExtra("PL_UNIT_BUSY", phonelightMessage);
        }   else if(phonelightMessage instanceof AudioCodecLoginResponse) {
            intent.putExtra("PL_AUDIO_CODEC_RESPONSE", phonelightMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * receives and handles the commands from the main-activity
     */
    public class PhonerServiceReceiver extends BroadcastReceiver {
        /**
         * Holds the last command message read. It is a field of the receiver, so it keeps its
         * value across broadcasts.
         */
        PhonelightMessage phonelightMessage = null;

        PhonerServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Commands go to the primary connection unless the tagged caller line is a codec line.
            ControlProtocol controlProtocol = controlProtocols.get(0);
            Message message;
            if(intent.hasExtra("CALLER_LINE_TAG")) {
                String callerLineTag = intent.getStringExtra("CALLER_LINE_TAG");
                // For a codec line, the target becomes the connection that manages that line's
                // index. If none manages it, controlProtocol is null and the command is dropped.
                CallerLine callerLine = studioInfo.getCurrentStudio().getCallerLines().find(callerLineTag);
                if(callerLine != null && callerLine.getLineType() == LineType.AC) {
                    controlProtocol = controlProtocols.stream().filter(protocol -> protocol.managedACConnectionIdx.contains(callerLine.getLineIdx())).findFirst().orElse(null);
                }
            }
            if(controlProtocol != null) {
                switch (Objects.requireNonNull(intent.getAction())) {
                    case "DIAL_ACCEPT":
                        // The three extras are checked in order: pretalk, hold, on-air. Only the
                        // first one present is sent.
                        if (intent.hasExtra("DIAL_ACCEPT_PRETALK")) {
                            phonelightMessage = (PhonelightMessage) intent.getSerializableExtra("DIAL_ACCEPT_PRETALK");
                            if (phonelightMessage instanceof PhonelightAudioCodecDialAccept) {
                                // A codec dial-accept goes to the connection managing its own
                                // caller line's index, whichever connection was chosen above.
                                ControlProtocol acProtocol = controlProtocols.stream().filter(protocol -> protocol.managedACConnectionIdx.contains(((PhonelightAudioCodecDialAccept) phonelightMessage).callerLine.getLineIdx())).findFirst().orElse(null);
                                if (acProtocol != null) {
                                    message = Message.obtain();
                                    message.what = PhonerCommands.ACTIONS.DIALACCEPT.ordinal();
                                    message.obj = phonelightMessage;
                                    acProtocol.send(message);
                                }
                            } else {
                                message = Message.obtain();
                                message.what = PhonerCommands.ACTIONS.DIALACCEPT.ordinal();
                                message.obj = phonelightMessage;
                                controlProtocol.send(message);
                            }
                        } else if (intent.hasExtra("DIAL_ACCEPT_HOLD")) {
                            phonelightMessage = (PhonelightDialAccept) intent.getSerializableExtra("DIAL_ACCEPT_HOLD");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.DIALACCEPT.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        } else if (intent.hasExtra("DIAL_ACCEPT_ONAIR")) {
                            phonelightMessage = (PhonelightDialAccept) intent.getSerializableExtra("DIAL_ACCEPT_ONAIR");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.DIALACCEPT.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "DROP":
                        if (intent.hasExtra("DROP")) {
                            PhonelightDrop phonelightDrop = (PhonelightDrop) intent.getSerializableExtra("DROP");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.DROP.ordinal();
                            message.obj = phonelightDrop;
                            controlProtocol.send(message);
                        }
                        break;
                    case "LOCK_LINE":
                        if (intent.hasExtra("LOCK_LINE")) {
                            phonelightMessage = (PhonelightLockLine) intent.getSerializableExtra("LOCK_LINE");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.LOCK_LINE.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "LOCKALL_CALLER_LINES":
                        if (intent.hasExtra("LOCKALL_CALLER_LINES")) {
                            phonelightMessage = (PhonelightLockAllLines) intent.getSerializableExtra("LOCKALL_CALLER_LINES");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.LOCKAll_CALLER_LINES.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "SET_AUDIO_LINE":
                        if (intent.hasExtra("AUDIO_LINE")) {
                            phonelightMessage = (PhonelightMessage) intent.getSerializableExtra("AUDIO_LINE");
                            // Only these two audio message types are sent, and any other type in
                            // AUDIO_LINE is ignored. A codec command is routed by its caller line,
                            // the occupy command to the chosen connection.
                            if (phonelightMessage instanceof PhonelightAudioCodecSetAudio) {
                                ControlProtocol acProtocol = controlProtocols.stream().filter(protocol -> protocol.managedACConnectionIdx.contains(((PhonelightAudioCodecSetAudio) phonelightMessage).callerLine.getLineIdx())).findFirst().orElse(null);
                                if (acProtocol != null) {
                                    message = Message.obtain();
                                    message.what = PhonerCommands.ACTIONS.AUDIO_COMMAND.ordinal();
                                    message.obj = phonelightMessage;
                                    acProtocol.send(message);
                                }
                            } else if (phonelightMessage instanceof PhonelightOccupyChannel_Audioline) {
                                message = Message.obtain();
                                message.what = PhonerCommands.ACTIONS.AUDIO_COMMAND.ordinal();
                                message.obj = phonelightMessage;
                                controlProtocol.send(message);
                            }
                        }
                        break;
                    case "HOLD_READY":
                        if (intent.hasExtra("HOLD_READY")) {
                            phonelightMessage = (PhonelightHoldReady) intent.getSerializableExtra("HOLD_READY");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.SET_HOLD_READY.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "DTMF":
                        if (intent.hasExtra("DTMF")) {
                            phonelightMessage = (PhonelightDTMF) intent.getSerializableExtra("DTMF");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.SET_DTMF_TONES.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "TRANSFER_CALL":
                        if (intent.hasExtra("TRANSFER_CALL")) {
                            phonelightMessage = (PhonelightTransferChannel) intent.getSerializableExtra("TRANSFER_CALL");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.SET_TRANSFER_CALL.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "DISCONNECT_CALLER_LINES":
                        if (intent.hasExtra("DISCONNECT_CALLER_LINES")) {
                            phonelightMessage = (PhonelightDisconnectCallerLines) intent.getSerializableExtra("DISCONNECT_CALLER_LINES");
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.SET_DISCONN_CALLER_LINES.ordinal();
                            message.obj = phonelightMessage;
                            controlProtocol.send(message);
                        }
                        break;
                    case "STUDIO_SELECT":
                        if (intent.hasExtra("STUDIO_SELECT")) {
                            int newStudioIdx = intent.getIntExtra("STUDIO_SELECT", 0);
                            // The studio index is set on the connection before all line states are
                            // requested, so that the reply is read against the new studio.
                            controlProtocol.setCurrentStudioIdx(newStudioIdx);
                            PhonelightRequestAllLineStatus requestAll = new PhonelightRequestAllLineStatus(controlProtocol.getLocation());
                            message = Message.obtain();
                            message.what = PhonerCommands.ACTIONS.GET_ALL_LINE_STATUS.ordinal();
                            message.obj = requestAll;
                            controlProtocol.send(message);
                        }
                        break;
                    case "SEND_DATABASE_INFORMATION":
                        if (intent.hasExtra("SEND_DATABASE_INFORMATION")) {
                            DatabaseCredentials databaseCredentials = (DatabaseCredentials) intent.getSerializableExtra("SEND_DATABASE_INFORMATION");
                            String sql_server = databaseCredentials.sql_server;
                            String sql_database = databaseCredentials.sql_database;
                            String sql_user = databaseCredentials.sql_user;
                            String password = databaseCredentials.password;
                            // TODO : finish implementation
                        }
                        break;
                    case "API_REQUEST":
                        if (intent.hasExtra("StudioSelect")) {
                            int newStudioIdx = intent.getIntExtra("StudioSelect", 0);
                            // MagicCore gets the selection as a device request with the number one
                            // higher than the index (index 0 becomes studio 1). The local switch
                            // then happens when the PhonelightSelectStudioStatus reply arrives.
                            if (isMagicCore) {
                                message = Message.obtain();
                                message.what = PhonerCommands.ACTIONS.STUDIO_SELECTION.ordinal();
                                message.obj = new PhonelightSelectStudio(controlProtocol.getLocation(), newStudioIdx + 1);
                                controlProtocol.send(message);
                            } else if (studioInfo.setCurrentStudio(newStudioIdx)) {
                                message = Message.obtain();
                                message.what = PhonerCommands.ACTIONS.GET_ALL_LINE_STATUS.ordinal();
                                message.obj = new PhonelightRequestAllLineStatus(controlProtocol.getLocation());
                                controlProtocol.send(message);

                                Intent studioIntent = new Intent();
                                studioIntent.setAction("API_UPDATE");
                                studioIntent.putExtra("StudioUpdate", studioInfo);
                                studioIntent.putExtra("StudioInfo", studioInfo.getStudioSelectionInfo());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(studioIntent);
                                // TODO : send a reset to main activity as well in order to update the unit information

                            }
                        }
                }
            }
        }
    }

    /**
     * Runs on the looper it is created on and passes decoded protocol messages into the service.
     * The weak reference does not keep the service alive, and a message that arrives after the
     * service has been collected is dropped.
     */
    private static class PhonerServiceHandler extends Handler {
        private final WeakReference<PhonerService> phonerService;

        public PhonerServiceHandler(PhonerService service) {
            this.phonerService = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final PhonerService service = phonerService.get();
            if(service != null) {
                switch (msg.what) {
                    case PhonerCommands.PHONELIGHT_MESSAGE -> {
                        // messages not handled by the service are forwarded to the main activity
                        boolean handled = service.handleProtocolMessage((PhonelightMessage) msg.obj, msg.sendingUid);
                        if(!handled) {
                            service.messageToMainActivity((PhonelightMessage) msg.obj);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops a pending delayed studio broadcast from going out after the service
        // ends.
        if(updateStudioInfoTimer != null) {
            updateStudioInfoTimer.cancel();
        }
        if(pretalkStreamClient != null) {
            pretalkStreamClient.close();
        }
        controlProtocols.forEach(controlProtocol -> {
            // Each connection is logged out before it is terminated.
            controlProtocol.logout();
            controlProtocol.terminate();
        });
        // Unregistering a receiver that was never registered throws, so this relies on onCreate
        // having completed.
        unregisterReceiver(mainActivityReceiver);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
