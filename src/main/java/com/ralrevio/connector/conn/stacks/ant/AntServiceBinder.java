/*
 * Keeps a connection to the ANT radio service through a small state machine with the states Ready,
 * Binding, Bound and Recovering. The current state and the last known free-channel count live in
 * one StateHolder, guarded by its own monitor. Service callbacks, poller ticks, bind/unbind calls
 * and remote failures all become events passed through postEvent, and the current state picks the
 * next one through setState. setState runs the poller only in Binding and Recovering, and on
 * entering Bound it queries the channel count on a background thread. The provider getters hand
 * out ANT providers only while Bound, and they turn a RemoteException into an unbound event.
 */
package com.ralrevio.connector.conn.stacks.ant;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.dsi.ant.AntService;
import com.dsi.ant.channel.AdapterInfo;
import com.dsi.ant.channel.AntAdapterProvider;
import com.dsi.ant.channel.AntChannelProvider;
import com.dsi.ant.channel.ChannelNotAvailableException;
import com.dsi.ant.channel.UnsupportedFeatureException;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Poller;

import java.util.ArrayList;
import java.util.Collection;

class AntServiceBinder {

	@NonNull
	private final static Logger logger = new Logger("ANTServiceBinder");

	@NonNull
	private final Context context;

	private enum Event {
		bind_req, // context.bind ANTService
		unbind_req, // context.unbind ANTService
		bound, // ANTService boundService
		unbound, // ANTService unboundService
		poll, // Check binding / recovering
	}

	/**
	 * Every read or write of state and channelCount goes through this monitor, whether it starts
	 * on a binder, poller, AsyncTask or caller thread, so a handleEvent call and the setState
	 * calls it makes see one consistent state.
	 */
	@NonNull
	private final StateHolder holder = new StateHolder(); // Synchronize on this

	/**
	 * Each tick posts poll with the poller's elapsed seconds, which the handlers cast to Long and
	 * compare against their 30 s and 5 s limits.
	 */
	@NonNull
	private final Poller poller = new Poller(1000, "ANTService") {

		@Override
		protected void onPoll() {
			postEvent(Event.poll, poller.getPollCountSec());
		}
	};

	@NonNull
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			logger.i("<< SERVICE onServiceConnected", name);
			postEvent(Event.bound, new AntService(service));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			logger.i("<< SERVICE onServiceDisconnected", name);
			postEvent(Event.unbound);
		}
	};

	@NonNull
	private final ANTChannelIntentListener channelListener = new ANTChannelIntentListener() {
		@Override
		protected void onNewChannelsAvailable(int numChannelsAvailable) {
			logger.i("<< ANT onNewChannelsAvailable", numChannelsAvailable);
			synchronized (holder) {
				holder.channelCount = numChannelsAvailable;
			}
		}
	};

	AntServiceBinder(@NonNull Context context) {
		this.context = context;
	}

	/**
	 * Never returns null. No provider, a null reply, RemoteException or
	 * ChannelNotAvailableException all give an empty list, and only RemoteException also posts
	 * unbound so the state machine starts recovering.
	 */
	@NonNull
	public Collection<AdapterInfo> getAdaptersInfo() {
		Collection<AdapterInfo> adaptersInfo;
		AntAdapterProvider adapterProvider = getAntAdapterProvider();
		if (adapterProvider == null) {
			logger.e("getAdaptersInfo getAntAdapterProvider FAILED");
			adaptersInfo = new ArrayList<>();
		} else {
			try {
				long startMs = TimePeriod.upTimeMs();
				adaptersInfo = adapterProvider.getAdaptersInfo(context);
				logger.v("getAdaptersInfo took", Long.valueOf(TimePeriod.upTimeMs() - startMs), "ms");
				if (adaptersInfo == null) {
					adaptersInfo = new ArrayList<>();
				}
			} catch (RemoteException ex) {
				logger.e("getAdaptersInfo RemoteException", ex);
				ex.printStackTrace();
				postEvent(Event.unbound);
				adaptersInfo = new ArrayList<>();
			} catch (ChannelNotAvailableException ex) {
				logger.e("getAdaptersInfo ChannelNotAvailableException", ex);
				ex.printStackTrace();
				adaptersInfo = new ArrayList<>();
			}
		}

		return adaptersInfo;
	}

	@Nullable
	public AntAdapterProvider getAntAdapterProvider() {
		AntAdapterProvider antAdapterProvider = null;
		AntService antService = getAntService();
		if (antService == null) {
			logger.e("getAntAdapterProvider no service");
		} else {
			try {
				antAdapterProvider = antService.getAdapterProvider();
			} catch (RemoteException ex) {
				logger.e("getAntAdapterProvider RemoteException", ex);
				ex.printStackTrace();
				postEvent(Event.unbound);
			} catch (UnsupportedFeatureException ex) {
				logger.e("getAntAdapterProvider UnsupportedFeatureException", ex);
				ex.printStackTrace();
			}
		}
		return antAdapterProvider;
	}

	@Nullable
	public AntChannelProvider getAntChannelProvider() {
		AntChannelProvider antChannelProvider = null;
		AntService antService = getAntService();
		if (antService == null) {
			logger.e("getAntChannelProvider no service");
		} else {
			try {
				antChannelProvider = antService.getChannelProvider();
			} catch (RemoteException ex) {
				logger.e("getAntChannelProvider RemoteException", ex);
				ex.printStackTrace();
				postEvent(Event.unbound);
			}
		}
		return antChannelProvider;
	}

	/**
	 * The count comes from the last broadcast or from the query started on entering Bound, and it
	 * is reset to 0 on every move to a state other than Bound.
	 */
	public int getChannelCount() {
		synchronized (holder) {
			return holder.channelCount;
		}
	}

	/**
	 * Starts the channel broadcast listener, then posts bind_req; only Ready acts on it, and the
	 * other states ignore it.
	 */
	void bind() {
		logger.i("bind");
		channelListener.start(context);
		postEvent(Event.bind_req);
	}

	@Nullable
	AntService getAntService() {
		synchronized (holder) {
			return holder.state.getService();
		}
	}

	/**
	 * Lets callers that caught a RemoteException themselves report it: Binding and Bound move to
	 * Recovering, while Ready and Recovering reject the event.
	 */
	void handleRemoteException() {
		logger.e("handleRemoteException");
		postEvent(Event.unbound);
	}

	/**
	 * Stops the listener, then posts unbind_req. Bound and Recovering call unbindService before
	 * returning to Ready, Binding returns to Ready without unbinding, and Ready ignores the
	 * request.
	 */
	void unbind() {
		logger.i("unbind");
		channelListener.stop();
		postEvent(Event.unbind_req);
	}

	// ////////////////////////////////////////////////////////////////////////
	// State Machine handler
	// ////////////////////////////////////////////////////////////////////////

	private void postEvent(@NonNull Event event, @NonNull Object ... args) {
		// The boolean that handleEvent returns is dropped here, so a rejected event is only
		// logged. Holding the monitor lets handleEvent call setState without another thread
		// changing the state in between.
		synchronized (holder) {
			holder.state.handleEvent(event, args);
		}
	}

	/**
	 * Makes binder calls. Returns -1 when no channel provider is available or when the call throws
	 * RemoteException, which also posts unbound.
	 */
	@WorkerThread
	private int queryChannelCount() {
		int channelCount;
		AntChannelProvider antChannelProvider = getAntChannelProvider();
		if (antChannelProvider == null) {
			logger.e("getChannelCount no provider");
			channelCount = -1;
		} else {
			try {
				channelCount = antChannelProvider.getNumChannelsAvailable();
			} catch (RemoteException ex) {
				logger.e("getChannelCount RemoteException", ex);
				ex.printStackTrace();
				postEvent(Event.unbound);
				channelCount = -1;
			}
		}
		return channelCount;
	}

	/**
	 * Always returns true, which the states pass on as their handleEvent result. When called from
	 * handleEvent the lock is already held, and re-entrant synchronized simply takes it again.
	 */
	private boolean setState(@NonNull State newState) {
		synchronized (holder) {
			logger.i("setState", holder.state, "to", newState);
			holder.state = newState;
			logger.setPrefix(newState.toString());

			// Binding and Recovering are the polling states, so each move into one restarts the
			// poller, while Ready and Bound stop it.
			if (holder.state.isPolling()) {
				poller.restart();
			} else {
				poller.stop();
			}

			if (newState instanceof BoundState) {
				// Once bound, query the channel count in the background
				logger.i(">> AsyncTask executeOnExecutor in setState");
				new AsyncTask<Void, Void, Integer>() {
					@Override
					@WorkerThread
					@NonNull
					protected Integer doInBackground(Void... params) {
						logger.i("<< AsyncTask doInBackground in setState");
						return queryChannelCount();
					}

					@Override
					protected void onPostExecute(@NonNull Integer channelCount) {
						logger.i("<< AsyncTask onPostExecute channelCount", channelCount);
						synchronized (holder) {
							// The query may finish after the binder has left Bound, for instance
							// when its own RemoteException posted unbound; the stale count,
							// possibly -1, is then dropped.
							if (!(holder.state instanceof BoundState)) {
								return;
							}
							holder.channelCount = channelCount;
							ANTChannelIntentListener.sendNumChannelsBroadcast(context, channelCount);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				// Leaving Bound clears the count, so getChannelCount reports 0 until a broadcast
				// or a later Bound query sets it.
				holder.channelCount = 0;
			}

			return true;
		}
	}

	/**
	 * Both fields are touched only while synchronized on this holder instance; state starts as
	 * Ready.
	 */
	private class StateHolder {
		@NonNull
		State state = new ReadyState();
		int channelCount;
	}

	/**
	 * Each subclass maps every Event to a transition, an ignore (true) or a reject (false). Only
	 * Binding and Recovering poll, and only Bound carries a service.
	 */
	private abstract class State {

		public abstract String toString();

		/**
		 * Must be called within #holder synchronized block.
		 * 
		 * @return true if event handled or ignored, false if rejected.
		 */
		abstract boolean handleEvent(@NonNull Event event, @NonNull Object ... args);

		boolean isPolling() {
			return false;
		}

		boolean rejectEvent(Event event) {
			logger.e("handleEvent unexpected", event);
			return false;
		}

		boolean ignoreEvent(Event event) {
			logger.i("handleEvent ignore", event);
			return true;
		}

		@Nullable
		AntService getService() {
			return null;
		}
	}

	private class ReadyState extends State {

		public String toString() {
			return "Ready";
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object ... args) {
			boolean result = false;
			switch (event) {
				case bind_req:
					logger.i("handleEvent", event);
					// A false return from bindService moves to Recovering, which retries binding
					// from its poll ticks.
					result = AntService.bindService(context, serviceConnection);
					if (result) {
						logger.i("handleEvent bindService OK");
						setState(new BindingState());
					} else {
						logger.e("handleEvent bindService FAIL");
						setState(new RecoveringState());
					}
					break;
				// A connection that arrives while Ready, for example after unbind_req left
				// Binding, is released at once instead of being kept.
				case bound:
					logger.w("handleEvent", event, "unbindService");
					context.unbindService(serviceConnection);
					result = true;
					break;
				case unbind_req:
					result = ignoreEvent(event);
					break;
				case unbound:
				case poll:
					result = rejectEvent(event);
					break;
				default:
					// Reached only for an Event constant not handled above; result stays false.
					Logger.assert_(event.name());
					break;
			}
			return result;
		}
	}

	private class BindingState extends State {
		public String toString() {
			return "Binding";
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object ... args) {
			boolean result = false;
			switch (event) {
				case bind_req:
					result = ignoreEvent(event);
					break;
				case unbind_req:
					logger.i("handleEvent", event);
					result = setState(new ReadyState());
					break;
				case bound:
					logger.i("handleEvent", event);
					// args[0] is the AntService that onServiceConnected wrapped.
					AntService antService = (AntService) args[0];
					assert antService != null;
					result = setState(new BoundState(antService));
					break;
				case unbound:
					logger.e("handleEvent", event, "recovering");
					result = setState(new RecoveringState());
					break;
				case poll:
					Long countSec = (Long) args[0];
					assert countSec != null;
					// Times out only past 30 polled seconds: a count of 31 moves to Recovering,
					// while counts 5, 10 and so on up to 30 just log a warning.
					if (countSec > 30) {
						logger.e("handleEvent", event, "timeout");
						setState(new RecoveringState());
					} else if ((countSec % 5) == 0) {
						logger.w("handleEvent still binding");
					}
					result = true;
					break;
				default:
					Logger.assert_(event.name());
					break;
			}
			return result;
		}

		@Override
		boolean isPolling() {
			return true;
		}
	}

	private class BoundState extends State {

		@NonNull
		final AntService antService;

		BoundState(@NonNull AntService antService) {
			this.antService = antService;
		}

		public String toString() {
			return "Bound";
		}

		@Override
		@NonNull
		AntService getService() {
			return this.antService;
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object ... args) {
			boolean result = false;
			switch (event) {
				case bind_req:
					result = ignoreEvent(event);
					break;
				case unbind_req:
					logger.i("handleEvent", event, "unbindService");
					// Unbinds before leaving, so Ready never keeps an open connection.
					context.unbindService(serviceConnection);
					result = setState(new ReadyState());
					break;
				case unbound:
					logger.i("handleEvent", event);
					result = setState(new RecoveringState());
					break;
				// A second connection or a poll tick while Bound is unexpected and only logged.
				case bound:
				case poll:
					result = rejectEvent(event);
					break;
				default:
					Logger.assert_(event.name());
					break;
			}
			return result;
		}
	}

	private class RecoveringState extends State {

		public String toString() {
			return "Recovering";
		}

		@Override
		boolean handleEvent(@NonNull Event event, @NonNull Object ... args) {
			boolean result = false;
			switch (event) {
				case bind_req:
					result = ignoreEvent(event);
					break;
				case unbind_req:
					logger.i("handleEvent", event);
					// Recovering may follow a failed bindService, so there may be no binding to
					// release; Context.unbindService throws IllegalArgumentException in that case,
					// which is logged and ignored.
					try {
						context.unbindService(serviceConnection);
					} catch (IllegalArgumentException ex) {
						logger.w("handleEvent", event, "not bound");
					}
					result = setState(new ReadyState());
					break;
				case poll:
					Long countSec = (Long) args[0];
					assert countSec != null;
					// Retries only after more than 5 s. A failure installs a new
					// RecoveringState, so the cycle repeats.
					if (countSec > 5) {
						if (AntService.bindService(context, serviceConnection)) {
							logger.i("handleEvent bindService OK");
							setState(new BindingState());
						} else {
							logger.e("handleEvent bindService FAIL");
							setState(new RecoveringState());
						}
					}
					result = true;
					break;
				// A late connection from an earlier bindService is accepted and treated as bound.
				case bound:
					logger.w("handleEvent", event, "unexpected");
					AntService antService = (AntService) args[0];
					assert antService != null;
					result = setState(new BoundState(antService));
					break;
				case unbound:
					result = rejectEvent(event);
					break;
				default:
					Logger.assert_(event.name());
					break;
			}
			return result;
		}

		@Override
		boolean isPolling() {
			return true;
		}
	}

}
