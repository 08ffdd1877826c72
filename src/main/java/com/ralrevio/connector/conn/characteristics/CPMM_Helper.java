/*
 * Turns each cycling power measurement packet into separate readings: power, torque, pedal power
 * balance and contribution, pedal smoothness and torque effectiveness, plus energy, dead spot
 * angles and extreme magnitudes for the extended packet type. For each metric it keeps the newest
 * reading and pushes it to registered listeners. processPacket first lets the parent class handle
 * crank and wheel revolutions, then computes an elapsed period in TimeProcessor and passes it to
 * PowerProcessor to get accumulated work. It then hands packet, period and work to the other
 * processors in a fixed order. All processing, getters and listener changes lock the one
 * Processors holder, so a reader sees the state from before or after a whole packet.
 */
package com.ralrevio.connector.conn.characteristics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.AngularSpeed;
import com.ralrevio.common.datatypes.Energy;
import com.ralrevio.common.datatypes.Force;
import com.ralrevio.common.datatypes.Power;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.datatypes.Torque;
import com.ralrevio.common.datatypes.Work;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeDeadSpotAngles;
import com.ralrevio.connector.capabilities.BikeEnergy;
import com.ralrevio.connector.capabilities.BikeExtremeMagnitudes;
import com.ralrevio.connector.capabilities.BikePedalPowerBalance;
import com.ralrevio.connector.capabilities.BikePedalPowerContribution;
import com.ralrevio.connector.capabilities.BikePedalSmoothness;
import com.ralrevio.connector.capabilities.BikePower;
import com.ralrevio.connector.capabilities.BikeTorque;
import com.ralrevio.connector.capabilities.BikeTorqueEffectiveness;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.CrankRevs;
import com.ralrevio.connector.capabilities.WheelRevs;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMM_Packet;
import com.ralrevio.connector.util.CodedTimeAccumulator;
import com.ralrevio.connector.util.CodedValueAccumulator;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implements every bike capability interface by delegating each one to its own inner processor.
 * The revolution counts and speeds that torque needs come from the CrankWheelRevsHelper parent's
 * latest crank and wheel data.
 */
public class CPMM_Helper extends CrankWheelRevsHelper implements BikeDeadSpotAngles, BikeEnergy, BikeExtremeMagnitudes, 
		BikePedalPowerBalance, BikePedalPowerContribution, BikePedalSmoothness, BikePower, BikeTorque, BikeTorqueEffectiveness {

	private static final Logger logger = new Logger("CPMM_Helper");

	/**
	 * Records which clock supplied the elapsed time for the latest packet; it is used only to log
	 * the first choice and any later switch.
	 */
	private enum TimeSource {
		WHEEL, CRANK, SYSTEM
	}

	/**
	 * Turns each packet into the time elapsed since that clock's first packet. The result is a
	 * running total from the start, not the gap since the previous packet.
	 */
	private class TimeProcessor {

		final Logger logger = new Logger("CPMM_Helper.TimeProcessor");

		/**
		 * Null until the first packet is timed; after that it holds the source used for the
		 * previous packet.
		 */
		TimeSource timeSource = null;
		/**
		 * -1 means no packet has yet fallen back to the system clock; the first one that does sets
		 * the origin.
		 */
		long firstSystemTimeMs = -1;

		/**
		 * Created on the first packet that carries wheel ticks, using that packet's rollover and
		 * tick rate; later packets reuse it, so rollover or rate values in later packets are not
		 * read.
		 */
		CodedTimeAccumulator wheelRevsAccumulator;

		/**
		 * Built the same way as the wheel accumulator, but from the first packet that has crank
		 * ticks and no wheel ticks.
		 */
		CodedTimeAccumulator crankRevsAccumulator;

		/**
		 * Prefers wheel ticks, then crank ticks, then the packet's own timestamp, taking whichever
		 * the packet carries first. Each source keeps its own origin and accumulated state.
		 */
		synchronized @NonNull TimePeriod computePeriod(@NonNull CPMM_Packet p) {
			final long timestampMs = p.getTimeMs();
			final long ms;
			final TimeSource timeSource;

			// Time accumulated
			if (p.hasWheelRevs()) {
				// The rollover and tick rate are read only here, once, so the accumulator can
				// unwrap later tick counts consistently.
				if (wheelRevsAccumulator == null) {
					int rollover = p.getWheelRevsTickRolloverMs();
					int ticksPerSecond = p.getWheelRevsTicksPerSecond();
					wheelRevsAccumulator = new CodedTimeAccumulator(rollover, ticksPerSecond, "CPM-wheelRevs-pwr");
				}
				// Each packet's tick value is added with its timestamp, and the device time built
				// up so far is read back as the elapsed period.
				wheelRevsAccumulator.add(p.getWheelRevsTicks(), timestampMs);
				ms = wheelRevsAccumulator.getAccumDeviceTimeMs();
				timeSource = TimeSource.WHEEL;
			} else if (p.hasCrankRevs()) {
				if (crankRevsAccumulator == null) {
					int rollover = p.getCrankRevsTickRolloverMs();
					int ticksPerSecond = p.getCrankRevsTicksPerSecond();
					crankRevsAccumulator = new CodedTimeAccumulator(rollover, ticksPerSecond, "CPM-crankRevs-pwr");
				}
				crankRevsAccumulator.add(p.getCrankRevsTicks(), timestampMs);
				ms = crankRevsAccumulator.getAccumDeviceTimeMs();
				timeSource = TimeSource.CRANK;
			} else {
				// Example: a first system-timed packet at 1000 ms sets the origin, so it yields 0
				// ms, and a later one at 1500 ms yields 500 ms.
				if (firstSystemTimeMs == -1) {
					firstSystemTimeMs = timestampMs;
				}
				ms = timestampMs - firstSystemTimeMs;
				timeSource = TimeSource.SYSTEM;
			}

			// A switch of source is logged as an error but still accepted. The period returned
			// from then on comes from the new source, which has its own origin and accumulated
			// time.
			if ((this.timeSource != null) && (this.timeSource != timeSource)) {
				logger.e("process time source changed from", this.timeSource, "to", timeSource);
			} else if (this.timeSource == null) {
				logger.v("process using time source", timeSource);
			}
			this.timeSource = timeSource;

			// The period handed to every processor for this packet; power and energy use it as the
			// accumulation time.
			TimePeriod timePeriod = TimePeriod.fromMs(ms);
			return timePeriod;
		}
	}

	/**
	 * Integrates the packet's instantaneous watts over the elapsed period into accumulated work,
	 * and publishes power readings.
	 */
	private class PowerProcessor {

		/**
		 * Null until the first packet, which seeds it; later packets update it with the newest
		 * rate.
		 */
		Integrator integrator;

		BikePower.Data data;

		@NonNull
		final Set<BikePower.Listener> listeners = new CopyOnWriteArraySet<BikePower.Listener>();

		/**
		 * Does nothing but log when no listener is registered. Otherwise it posts one Runnable to
		 * the callback handler, which delivers to the listeners present when it runs. The
		 * copy-on-write set lets listeners be added or removed during delivery without disturbing
		 * the loop.
		 */
		void notifyData(BikePower.Data data) {
			logger.v("notifyBikePowerData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikePower.Listener l : listeners) {
							l.onBikePowerData(data);
						}
					}
				});
			}
		}

		/**
		 * Returns the work accumulated up to this packet; processPacket passes it on to the pedal
		 * power, smoothness and effectiveness processors.
		 */
		synchronized @NonNull Work updatePower(@NonNull CPMM_Packet p, @NonNull TimePeriod period) {
			TimeInstant timestamp = p.getTime();
			int power = p.getPowerWatts();

			// The first packet seeds the integrator with its watts at its elapsed time; every
			// later packet registers its watts at the new, larger elapsed time.
			if (integrator == null) {
				integrator = new Integrator(Integrator.RateType.PER_SECOND, power, period.asMs());
			} else {
				integrator.registerRate(power, period.asMs());
			}

			Power powerW = Power.fromWatts(power);
			// The rate is registered per second and in watts, so the accumulated total is read as
			// joules, since one watt for one second is one joule.
			Work work = Work.fromJoules(integrator.getAccumulatedEvents());

			// Replaced on every CPMM packet; getBikePowerData returns this latest object.
			data = new PowerData(timestamp, powerW, work, period);

			notifyData(data);
			registerCapability(Capability.CapabilityType.BikePower);

			return work;
		}
	}

	/**
	 * Derives average torque per revolution from the packet's accumulated torque counter and the
	 * parent's crank or wheel revolution counts, then turns it into power.
	 */
	private class TorqueProcessor {

		final Logger logger = new Logger("CPMM_Helper.TorqueProcessor");

		/**
		 * Holds the packet's accumulated torque in 1/32 N·m units, unwrapped across the packet's
		 * rollover value.
		 */
		CodedValueAccumulator torqueAccumulator;

		BikeTorque.Data data;

		void notifyData(BikeTorque.Data data) {
			logger.v("notifyBikeTorqueData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikeTorque.Listener l : listeners) {
							l.onBikeTorqueData(data);
						}
					}
				});
			}
		}

		@NonNull
		final Set<BikeTorque.Listener> listeners = new CopyOnWriteArraySet<BikeTorque.Listener>();

		/**
		 * -1 until the first torque packet with revolution data. The same field stores the
		 * previous count for both the crank and the wheel branch.
		 */
		long lastAccumulatedRevs = -1;

		/**
		 * Does nothing unless the packet carries accumulated torque, so data keeps its previous
		 * value.
		 */
		synchronized void updateTorque(@NonNull CPMM_Packet p, @NonNull TimePeriod period) {
			if (p.hasAccumulatedTorque()) {
				TorqueSource torqueSource = p.getAccumulatedTorqueSource();
				int torque1_32Nm = p.getAccumulatedTorque_1_32Nm();

				// The first torque packet seeds the accumulator; later ones register their raw
				// value at the elapsed period from TimeProcessor.
				if (torqueAccumulator == null) {
					torqueAccumulator = new CodedValueAccumulator(torque1_32Nm, period.asMs(), CPMM_Packet.ROLLOVER_ACCUMULATED_TORQUE);
				} else {
					torqueAccumulator.registerValue(torque1_32Nm, period.asMs());
				}

				// either crank or wheel
				AngularSpeed angularSpeed;
				long deltaRevs;
				// The packet's torque source decides whether crank or wheel revolutions and speed
				// are used; both come from the parent's most recent data.
				if (torqueSource.isCrank()) {
					CrankRevs.Data crankRevs = getCrankRevsData();
					// Returns without new data or notification. The accumulator above has already
					// taken this packet's value, while lastAccumulatedRevs keeps its old count.
					if (crankRevs == null) {
						logger.e("process torqueSource is crank, but no crank revs data found");
						return;
					}
	
					long accumulatedCrankRevs = crankRevs.getAccumulatedCrankRevs();
					// On the first packet there is no previous count, so the delta is 0 and the
					// torque below comes out as 0.
					deltaRevs = (lastAccumulatedRevs >= 0) ? accumulatedCrankRevs - lastAccumulatedRevs : 0;
					lastAccumulatedRevs = accumulatedCrankRevs;

					angularSpeed = crankRevs.getCrankSpeed();
				} else if (torqueSource.isWheel()) {
					WheelRevs.Data wheelRevs = getWheelRevsData();
					if (wheelRevs == null) {
						logger.e("process torqueSource is wheel, but no wheel revs data found");  
						return;
					}

					long accumulatedWheelRevs = wheelRevs.getAccumulatedWheelRevs();
					deltaRevs = (lastAccumulatedRevs >= 0) ? accumulatedWheelRevs - lastAccumulatedRevs : 0;
					lastAccumulatedRevs = accumulatedWheelRevs;

					angularSpeed = wheelRevs.getWheelSpeed();
				} else {
					logger.e("process unexpected torqueSource", torqueSource);
					return;
				}

				// Converts the accumulator's last delta from 1/32 N·m to N·m and spreads it over
				// the revolutions since the previous packet. Example: a delta of 640 over 2
				// revolutions gives 640 / 32 / 2 = 10 N·m. Zero or negative revolution deltas give
				// 0.
				double torqueNm = (deltaRevs > 0) ? (torqueAccumulator.getLastDelta() / 32.0 / deltaRevs) : 0;
				Torque torque = Torque.fromNewtonMeters(torqueNm);

				// Power here comes from the derived torque and the revolution speed, not from the
				// packet's watts field.
				Power power = Power.fromTorque(torque, angularSpeed);

				// The running total is divided by 32 as well, so accumulated torque is reported in
				// N·m alongside the accumulator's own period.
				Torque accumTorque = Torque.fromNewtonMeters(torqueAccumulator.getAccumulatedValue() / 32.0); 
				TimePeriod accumPeriod = TimePeriod.fromMs(torqueAccumulator.getAccumulationPeriodMs());

				data = new TorqueData(p.getTime(), power, torque, angularSpeed, accumTorque, accumPeriod, torqueSource);
				notifyData(processors.torqueProcessor.data);

				registerCapability(Capability.CapabilityType.BikeTorque);
			}
		}
	}

	/**
	 * Publishes the left/right power split when the packet carries a balance percentage. It reuses
	 * the packet's watts and the work computed by PowerProcessor.
	 */
	private class PedalPowerProcessor {

		/**
		 * Both fields stay null until a packet with balance data arrives; contributionData also
		 * needs the balance to be marked as the left side.
		 */
		BikePedalPowerBalance.Data balanceData;
		BikePedalPowerContribution.Data contributionData;

		@NonNull
		final Set<BikePedalPowerBalance.Listener> balanceListeners = new CopyOnWriteArraySet<>();

		@NonNull
		final Set<BikePedalPowerContribution.Listener> contributionListeners = new CopyOnWriteArraySet<BikePedalPowerContribution.Listener>();

		void notifyBalanceData(BikePedalPowerBalance.Data data) {
			logger.v("notifyBikePedalPowerBalanceData", data);

			if (!balanceListeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikePedalPowerBalance.Listener l : balanceListeners) {
							l.onBikePedalPowerBalanceData(data);
						}
					}
				});
			}
		}

		void notifyContributionData(BikePedalPowerContribution.Data data) {
			logger.v("notifyBikePedalPowerContributionData", data);

			if (!contributionListeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikePedalPowerContribution.Listener l : contributionListeners) {
							l.onBikePedalPowerContributionData(data);
						}
					}
				});
			}
		}

		/**
		 * Runs only when the packet has a balance value; otherwise both stored readings keep their
		 * previous objects.
		 */
		synchronized void updatePedalPower(
				@NonNull CPMM_Packet p,
				@NonNull Work work,
				@NonNull TimePeriod period) {
			if (p.hasPedalPowerBalance()) {
				Power power = Power.fromWatts(p.getPowerWatts());
				TimeInstant timestamp = p.getTime();
				float pedalPowerBalancePercent = p.getPedalPowerBalancePercent();

				balanceData = new PedalPowerBalanceData(timestamp, power, work, period, pedalPowerBalancePercent);

				notifyBalanceData(balanceData);

				registerCapability(Capability.CapabilityType.BikePedalPowerBalance);

				// Contribution data is built only when the packet marks the balance as the left
				// pedal's share. It is built from the same power, work, period and percent as the
				// balance data.
				if (p.isPowerBalanceKnownLeft()) {
					contributionData = new PedalPowerContributionData(timestamp, power, work, period, pedalPowerBalancePercent);
					
					notifyContributionData(contributionData);
					
					registerCapability(Capability.CapabilityType.BikePedalPowerContribution);
				}
			}
		}
	}

	/**
	 * Copies the packet's left and right torque effectiveness percentages into a new reading when
	 * the packet carries them.
	 */
	private class TorqueEffectivenessProcessor {

		BikeTorqueEffectiveness.Data data;

		@NonNull
		final Set<BikeTorqueEffectiveness.Listener> listeners = new CopyOnWriteArraySet<>();

		void notifyData(@NonNull final BikeTorqueEffectiveness.Data data) {
			logger.v("notifyBikeTorqueEffectivenessData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikeTorqueEffectiveness.Listener l : listeners) {
							l.onBikeTorqueEffectivenessData(data);
						}
					}
				});
			}
		}

		/**
		 * Takes the same arguments as the other pedal processors so processPacket can call them
		 * uniformly; only the packet's timestamp and percentages go into the result.
		 */
		synchronized void updateTorqueEffectiveness(
				@NonNull CPMM_Packet p,
				@NonNull Work work,
				@NonNull TimePeriod period) {
			if (p.hasTorqueEffectiveness()) {
				TimeInstant timestamp = p.getTime();
				data = new TorqueEffectivenessData(timestamp, p.getTorqueEffectivenessLeft(), p.getTorqueEffectivenessRight());

				registerCapability(Capability.CapabilityType.BikeTorqueEffectiveness);
				notifyData(data);
			}
		}
	}

	/**
	 * Stores pedal smoothness either as one combined value or as separate left and right values,
	 * depending on how the packet reports it.
	 */
	private class PedalSmoothnessProcessor {

		BikePedalSmoothness.Data data;

		@NonNull
		final Set<BikePedalSmoothness.Listener> listeners = new CopyOnWriteArraySet<>();

		void notifyData(@NonNull final BikePedalSmoothness.Data data) {
			logger.v("notifyBikePedalSmoothnessData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikePedalSmoothness.Listener l : listeners) {
							l.onBikePedalSmoothnessData(data);
						}
					}
				});
			}
		}

		synchronized void updatePedalSmoothness(
				@NonNull CPMM_Packet p,
				@NonNull Work work,
				@NonNull TimePeriod period) {
			if (p.hasPedalSmoothness()) {
				TimeInstant timestamp = p.getTime();

				// A combined system fills only the combined percent and sets both sides to -1. A
				// split system fills left and right and sets combined to -1, so -1 marks the part
				// that was not reported.
				if (p.isPedalSmoothnessCombinedSystem()) {
					data = new PedalSmoothnessData(timestamp, true, p.getPedalSmoothnessCombined(), -1, -1);
				} else {
					data = new PedalSmoothnessData(timestamp, false, -1, p.getPedalSmoothnessLeft(), p.getPedalSmoothnessRight());
				}

				registerCapability(Capability.CapabilityType.BikePedalSmoothness);
				notifyData(data);
			}
		}
	}

	/**
	 * Accumulates the extended packet's energy counter, in kilojoules, across its rollover and
	 * publishes the running total.
	 */
	private class EnergyProcessor {

		CodedValueAccumulator accumulator;

		BikeEnergy.Data data;

		@NonNull
		final Set<BikeEnergy.Listener> listeners = new CopyOnWriteArraySet<>();

		void notifyData(BikeEnergy.Data data) {
			logger.v("notifyBikeEnergyData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikeEnergy.Listener l : listeners) {
							l.onBikeEnergyData(data);
						}
					}
				});
			}
		}

		/**
		 * Called only for CPMMS packets, and it acts only when the packet has accumulated energy.
		 * It uses the same elapsed period that power used.
		 */
		synchronized void updateEnergy(@NonNull CPMMS_Packet p, @NonNull TimePeriod period) {
			if (p.hasAccumulatedEnergy()) {
				int energyKJ = p.getAccumulatedEnergyKilojoules();

				if (accumulator == null) {
					// The first energy packet seeds the accumulator with the packet's rollover
					// constant; later ones register the raw counter at the new period.
					accumulator = new CodedValueAccumulator(energyKJ, period.asMs(), CPMMS_Packet.ROLLOVER_ACCUMULATED_ENERGY);
				} else {
					accumulator.registerValue(energyKJ, period.asMs());
				}

				Energy energy = Energy.fromKilojoules(accumulator.getAccumulatedValue());
				TimePeriod accumPeriod = TimePeriod.fromMs(accumulator.getAccumulationPeriodMs());

				data = new EnergyData(p.getTime(), energy, accumPeriod);

				notifyData(data);
				registerCapability(Capability.CapabilityType.BikeEnergy);
			}
		}
	}

	/**
	 * Publishes the top and bottom dead spot angles from extended packets.
	 */
	private class DeadSpotAnglesProcessor {

		BikeDeadSpotAngles.Data data;

		@NonNull
		final Set<BikeDeadSpotAngles.Listener> listeners = new CopyOnWriteArraySet<>();

		void notifyData(BikeDeadSpotAngles.Data data) {
			logger.v("notifyBikeDeadSpotAnglesData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikeDeadSpotAngles.Listener l : listeners) {
							l.onBikeDeadSpotAnglesData(data);
						}
					}
				});
			}
		}

		synchronized void updateDeadSpotAngles(CPMMS_Packet p) {
			boolean hasDeadSpotAngleTop = p.hasDeadSpotAngleTop();
			boolean hasDeadSpotAngleBottom = p.hasDeadSpotAngleBottom();

			// Either angle on its own is enough to publish. The missing one is left null in the
			// resulting data.
			if (hasDeadSpotAngleTop || hasDeadSpotAngleBottom) {
				int deadSpotAngleTopDegrees = p.getDeadSpotAngleTopDegrees();
				int deadSpotAngleBottomDegrees = p.getDeadSpotAngleBottomDegrees();

				Angle topDeadSpotAngle = hasDeadSpotAngleTop ? Angle.fromDegrees(deadSpotAngleTopDegrees) : null;
				Angle bottomDeadSpotAngle = hasDeadSpotAngleBottom ? Angle.fromDegrees(deadSpotAngleBottomDegrees) : null;

				data = new DeadSpotAnglesData(p.getTime(), topDeadSpotAngle, bottomDeadSpotAngle);

				notifyData(data);
				registerCapability(Capability.CapabilityType.BikeDeadSpotAngles);
			}
		}
	}

	/**
	 * Publishes the extreme angle, force and torque magnitudes from extended packets.
	 */
	private class ExtremeMagnitudesProcessor {

		BikeExtremeMagnitudes.Data data;

		@NonNull
		final Set<BikeExtremeMagnitudes.Listener> listeners = new CopyOnWriteArraySet<>();

		void notifyData(BikeExtremeMagnitudes.Data data) {
			logger.v("notifyBikeExtremeMagnitudesData", data);

			if (!listeners.isEmpty()) {
				mCallbackHandler.post(new Runnable() {
					@Override
					public void run() {
						for (BikeExtremeMagnitudes.Listener l : listeners) {
							l.onBikeExtremeMagnitudesData(data);
						}
					}
				});
			}
		}

		synchronized void updateExtremeMagnitudes(@NonNull CPMMS_Packet p) {
			boolean hasExtremeAngles = p.hasExtremeAngles();
			boolean hasExtremeForceMagnitudes = p.hasExtremeForceMagnitudes();
			boolean hasExtremeTorqueMagnitudes = p.hasExtremeTorqueMagnitudes();

			// All six raw values are read from the packet, but each max/min pair becomes an object
			// only when its own flag is set; the other pairs stay null.
			if (hasExtremeAngles || hasExtremeForceMagnitudes || hasExtremeTorqueMagnitudes) {
				int extremeAngleMaxDegrees = p.getExtremeAngleMaxDegrees();
				int extremeAngleMinDegrees = p.getExtremeAngleMinDegrees();
				int extremeForceMagnitudeMaxNewtons = p.getExtremeForceMagnitudeMaxNewtons();
				int extremeForceMagnitudeMinNewtons = p.getExtremeForceMagnitudeMinNewtons();
				double extremeTorqueMagnitudeMaxNewtonMeters = p.getExtremeTorqueMagnitudeMaxNm();
				double extremeTorqueMagnitudeMinNewtonMeters = p.getExtremeTorqueMagnitudeMinNm();

				Angle maxAngle = hasExtremeAngles ? Angle.fromDegrees(extremeAngleMaxDegrees) : null;
				Angle minAngle = hasExtremeAngles ? Angle.fromDegrees(extremeAngleMinDegrees) : null;
				Force maxForce = hasExtremeForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMaxNewtons) : null;
				Force minForce = hasExtremeForceMagnitudes ? Force.fromNewtons(extremeForceMagnitudeMinNewtons) : null;
				Torque maxTorque = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMaxNewtonMeters) : null;
				Torque minTorque = hasExtremeTorqueMagnitudes ? Torque.fromNewtonMeters(extremeTorqueMagnitudeMinNewtonMeters) : null;

				data = new ExtremeMagnitudesData(p.getTime(), maxAngle, minAngle, maxForce, minForce, maxTorque, minTorque);

				notifyData(data);
				registerCapability(Capability.CapabilityType.BikeExtremeMagnitudes);
			}
		}
	}
	
	/**
	 * Immutable snapshot of one packet's extreme magnitudes; a pair is null when the packet did
	 * not report it.
	 */
	private static class ExtremeMagnitudesData extends CapabilityData implements BikeExtremeMagnitudes.Data {

		@NonNull
		private final Angle maxAngleMagnitude;

		@NonNull
		private final Angle minAngleMagnitude;

		@NonNull
		private final Force maxForceMagnitude;

		@NonNull
		private final Force minForceMagnitude;

		@NonNull
		private final Torque maxTorqueMagnitude;

		@NonNull
		private final Torque minTorqueMagnitude;

		public ExtremeMagnitudesData(@NonNull TimeInstant timestamp,
				@NonNull Angle maxAngleMagnitude,
				@NonNull Angle minAngleMagnitude,
				@NonNull Force maxForceMagnitude,
				@NonNull Force minForceMagnitude,
				@NonNull Torque maxTorqueMagnitude,
				@NonNull Torque minTorqueMagnitude) {
			super(timestamp);
			this.maxAngleMagnitude = maxAngleMagnitude;
			this.minAngleMagnitude = minAngleMagnitude;
			this.maxForceMagnitude = maxForceMagnitude;
			this.minForceMagnitude = minForceMagnitude;
			this.maxTorqueMagnitude = maxTorqueMagnitude;
			this.minTorqueMagnitude = minTorqueMagnitude;
		}

		@Override
		@NonNull
		public Angle getExtremeAngleMagnitudeMax() {
			return maxAngleMagnitude;
		}

		@Override
		@NonNull
		public Angle getExtremeAngleMagnitudeMin() {
			return minAngleMagnitude;
		}

		@Override
		@NonNull
		public Force getExtremeForceMagnitudeMax() {
			return maxForceMagnitude;
		}

		@Override
		@NonNull
		public Force getExtremeForceMagnitudeMin() {
			return minForceMagnitude;
		}

		@Override
		@NonNull
		public Torque getExtremeTorqueMagnitudeMax() {
			return maxTorqueMagnitude;
		}

		@Override
		@NonNull
		public Torque getExtremeTorqueMagnitudeMin() {
			return minTorqueMagnitude;
		}

		@Override
		public String toString() {
			return "Data [extremeAngleMagnitudeMax=" + maxAngleMagnitude + ", extremeAngleMagnitudeMin="
					+ minAngleMagnitude + ", extremeForceMagnitudeMax=" + maxForceMagnitude + ", extremeForceMagnitudeMin="
					+ minForceMagnitude + ", extremeTorqueMagnitudeMax=" + maxTorqueMagnitude + ", extremeTorqueMagnitudeMin="
					+ minTorqueMagnitude + "]";
		}
	}

	/**
	 * Immutable snapshot of one packet's dead spot angles; an angle is null when the packet lacked
	 * it.
	 */
	private static class DeadSpotAnglesData extends CapabilityData implements BikeDeadSpotAngles.Data {

		@NonNull
		private final Angle topDeadSpotAngle;

		@NonNull
		private final Angle bottomDeadSpotAngle;

		public DeadSpotAnglesData(@NonNull TimeInstant timestamp,
				@NonNull Angle topDeadSpotAngle, 
				@NonNull Angle bottomDeadSpotAngle) {
			super(timestamp);
			this.topDeadSpotAngle = topDeadSpotAngle;
			this.bottomDeadSpotAngle = bottomDeadSpotAngle;
		}

		@Override
		@NonNull
		public Angle getTopDeadSpotAngle() {
			return topDeadSpotAngle;
		}

		@Override
		@NonNull
		public Angle getBottomDeadSpotAngle() {
			return bottomDeadSpotAngle;
		}

		@Override
		public String toString() {
			return "BikeDeadSpotAnglesData [topDeadSpotAngle=" + topDeadSpotAngle + ", bottomDeadSpotAngle="
					+ bottomDeadSpotAngle + "]";
		}
	}

	/**
	 * Immutable snapshot of the running energy total and the accumulation period it covers.
	 */
	private static class EnergyData extends CapabilityData implements BikeEnergy.Data {

		@NonNull
		private final Energy accumulatedEnergy;

		@NonNull
		private final TimePeriod accumulatedEnergyPeriod;

		public EnergyData(
				@NonNull TimeInstant timestamp,
				@NonNull Energy accumulatedEnergy,
				@NonNull TimePeriod accumulatedEnergyPeriod) {
			super(timestamp);
			this.accumulatedEnergy = accumulatedEnergy;
			this.accumulatedEnergyPeriod = accumulatedEnergyPeriod;
		}

		@Override
		@NonNull
		public Energy getAccumulatedEnergy() {
			return accumulatedEnergy;
		}

		@Override
		@NonNull
		public TimePeriod getAccumulatedEnergyPeriod() {
			return accumulatedEnergyPeriod;
		}

		@Override
		public String toString() {
			return "BikeEnergy.Data [accumulatedEnergy=" + accumulatedEnergy + "]";
		}
	}

	/**
	 * Derives left and right watts from total power and the balance percent, which is taken as the
	 * left share. Example: 250 W at 40% gives 100 W left, 150 W right, 60% right.
	 */
	private static class PedalPowerContributionData extends PedalPowerBalanceData
				implements BikePedalPowerContribution.Data {

		public PedalPowerContributionData(
				@NonNull TimeInstant timestamp, 
				@NonNull Power power, 
				@NonNull Work work, 
				@NonNull TimePeriod period, 
				float pedalPowerBalancePercent) {
			super(timestamp, power, work, period, pedalPowerBalancePercent);
		}

		@Override
		@NonNull
		public Power getLeftPedalPowerContribution() {
			return Power.fromWatts(getPower().asWatts() * getPedalPowerBalancePercent() / 100.0);
		}

		@Override
		public float getLeftPedalPowerContributionPercent() {
			return getPedalPowerBalancePercent();
		}

		@Override
		@NonNull
		public Power getRightPedalPowerContribution() {
			return Power.fromWatts(getPower().asWatts() * (100.0 - getPedalPowerBalancePercent()) / 100.0);
		}

		@Override
		public float getRightPedalPowerContributionPercent() {
			return 100 - getPedalPowerBalancePercent();
		}

		@Override
		public String toString() {
			return "BikePedalPowerContributionData [left=" + getLeftPedalPowerContribution() + " " + getLeftPedalPowerContributionPercent() + "% "
					+ "right=" + getRightPedalPowerContribution() + " " + getRightPedalPowerContributionPercent() + "% "
					+ getPower() + "  " + getTimeMs() + "]";		}
	}

	/**
	 * Immutable smoothness snapshot; -1 in a percent field means that part was not reported for
	 * the packet.
	 */
	private static class PedalSmoothnessData extends CapabilityData implements BikePedalSmoothness.Data {

		private final boolean combinedSystem;
		private final float combinedPercent;
		private final float leftPercent;
		private final float rightPercent;

		public PedalSmoothnessData(
				@NonNull TimeInstant timestamp, 
				boolean combinedSystem, 
				float combinedPercent,
				float leftPercent, 
				float rightPercent) {
			super(timestamp);
			this.combinedSystem = combinedSystem;
			this.combinedPercent = combinedPercent;
			this.leftPercent = leftPercent;
			this.rightPercent = rightPercent;
		}

		@Override
		public boolean isCombinedSystem() {
			return combinedSystem;
		}

		@Override
		public float getPedalSmoothnessCombinedPercent() {
			return combinedPercent;
		}

		@Override
		public float getPedalSmoothnessRightPercent() {
			return rightPercent;
		}

		@Override
		public float getPedalSmoothnessLeftPercent() {
			return leftPercent;
		}
	}

	/**
	 * Immutable snapshot of the left and right torque effectiveness percentages, taken as they
	 * came in the packet.
	 */
	private static class TorqueEffectivenessData extends CapabilityData implements BikeTorqueEffectiveness.Data {

		private final float leftPercent;
		private final float rightPercent;

		private TorqueEffectivenessData(@NonNull TimeInstant timestamp, float leftPercent, float rightPercent) {
			super(timestamp);
			this.leftPercent = leftPercent;
			this.rightPercent = rightPercent;
		}

		@Override
		public float getTorqueEffectivenessLeftPercent() {
			return leftPercent;
		}

		@Override
		public float getTorqueEffectivenessRightPercent() {
			return rightPercent;
		}
	}

	/**
	 * Extends PowerData so a balance reading also exposes the total power, accumulated work and
	 * period from the same packet.
	 */
	private static class PedalPowerBalanceData extends PowerData
			implements BikePedalPowerBalance.Data {

		private final float pedalPowerBalancePercent;

		public PedalPowerBalanceData(
				@NonNull TimeInstant timestamp, 
				@NonNull Power power, 
				@NonNull Work work, 
				@NonNull TimePeriod period, 
				float pedalPowerBalancePercent) {
			super(timestamp, power, work, period);
			this.pedalPowerBalancePercent = pedalPowerBalancePercent;
		}

		@Override
		public float getPedalPowerBalancePercent() {
			return pedalPowerBalancePercent;
		}

		@Override
		public String toString() {
			return "BikePedalPowerBalanceData [" + pedalPowerBalancePercent + "% " + getPower() + " " + getTimeMs() + "]";
		}
	}

	/**
	 * Immutable power snapshot; getInstantaneousPower and getPower return the same value.
	 */
	private static class PowerData extends CapabilityData implements BikePower.Data {

		@NonNull
		private final Power power;

		@NonNull
		private final Work accumulatedWork;

		@NonNull
		private final TimePeriod accumulationPeriod;

		public PowerData(@NonNull TimeInstant timestamp,
				@NonNull Power power,
				@NonNull Work accumulatedWork,
				@NonNull TimePeriod accumulationPeriod) {
			super(timestamp);
			this.power = power;
			this.accumulatedWork = accumulatedWork;
			this.accumulationPeriod = accumulationPeriod;
		}

		@Override
		public Power getInstantaneousPower() {
			return power;
		}

		@Override
		@NonNull
		public Power getPower() {
			return power;
		}

		@Override
		public String toString() {
			return "BikePowerData [" + power + " " + accumulatedWork + " " + accumulationPeriod.asMs() + " " + getTimeMs() + "]";
		}

		@Override
		@NonNull
		public Work getAccumulatedWork() {
			return accumulatedWork;
		}

		@Override
		@NonNull
		public TimePeriod getAccumulationPeriod() {
			return accumulationPeriod;
		}
	}

	/**
	 * Immutable torque snapshot. Each of the paired getters getAccumulatedTorque/getAccumTorque,
	 * getAccumulatedTorquePeriod/getAccumPeriod and getAccumulatedTorqueSource/getTorqueSource
	 * returns the same field.
	 */
	private static class TorqueData extends CapabilityData implements BikeTorque.Data {
		@NonNull
		private final Power power;

		@NonNull
		private final Torque torque;

		@NonNull
		private final AngularSpeed angularSpeed;

		@NonNull
		private final Torque accumulatedTorque;

		@NonNull
		private final TimePeriod accumulatedTorquePeriod;

		@NonNull
		private final TorqueSource torqueSource;

		public TorqueData(@NonNull TimeInstant timestamp, 
				@NonNull Power power, 
				@NonNull Torque torque, 
				@NonNull AngularSpeed angularSpeed,
				@NonNull Torque accumulatedTorque, 
				@NonNull TimePeriod accumulatedTorquePeriod, 
				@NonNull TorqueSource torqueSource) {
			super(timestamp);
			this.power = power;
			this.torque = torque;
			this.angularSpeed = angularSpeed;
			this.accumulatedTorque = accumulatedTorque;
			this.accumulatedTorquePeriod = accumulatedTorquePeriod;
			this.torqueSource = torqueSource;
		}

		@Override
		@NonNull
		public Torque getAccumulatedTorque() {
			return accumulatedTorque;
		}

		@Override
		@NonNull
		public TimePeriod getAccumulatedTorquePeriod() {
			return accumulatedTorquePeriod;
		}

		@Override
		@NonNull
		public TorqueSource getAccumulatedTorqueSource() {
			return torqueSource;
		}

		@Override
		@NonNull
		public Power getPower() {
			return power;
		}

		@Override
		@NonNull
		public Torque getTorque() {
			return torque;
		}

		@Override
		@NonNull
		public AngularSpeed getAngularSpeed() {
			return angularSpeed;
		}

		@Override
		@NonNull
		public Torque getAccumTorque() {
			return accumulatedTorque;
		}

		@Override
		@NonNull
		public TimePeriod getAccumPeriod() {
			return accumulatedTorquePeriod;
		}

		@Override
		@NonNull
		public TorqueSource getTorqueSource() {
			return torqueSource;
		}

		@Override
		public String toString() {
			return "BikeTorqueData [power=" + power + " torque=" + torque + " angularSpeed=" + angularSpeed + " accumTorque="
					+ accumulatedTorque + " accumMs=" + accumulatedTorquePeriod.asMs() + " src=" + torqueSource + "]";
		}
	}

	/**
	 * Holds every processor, and its monitor is the single lock shared by processing, getters and
	 * listener changes.
	 */
	@NonNull
	private final Processors processors = new Processors();

	/**
	 * The observer is handed to the parent class, which handles crank and wheel revolution data.
	 */
	public CPMM_Helper(CharacteristicHelper.Observer observer) {
		super(observer);
	}

	/**
	 * Each add or remove of a listener takes the processors lock, so it is ordered against packet
	 * processing. Delivery itself runs later on the callback handler.
	 */
	@Override
	public void addListener(BikeDeadSpotAngles.Listener l) {
		synchronized (processors) {
			processors.deadSpotAnglesProcessor.listeners.add(l);
		}
	}

	@Override
	public void addListener(@NonNull BikeEnergy.Listener l) {
		synchronized (processors) {
			processors.energyProcessor.listeners.add(l);
		}
	}

	@Override
	public void addListener(@NonNull BikeExtremeMagnitudes.Listener l) {
		synchronized (processors) {
			processors.extremeMagnitudesProcessor.listeners.add(l);
		}
	}

	@Override
	public void addListener(@NonNull BikePedalPowerBalance.Listener l) {
		synchronized (processors) {
			processors.pedalPowerProcessor.balanceListeners.add(l);
		}
	}

	@Override
	public void addListener(@NonNull BikePedalPowerContribution.Listener l) {
		synchronized (processors) {
			processors.pedalPowerProcessor.contributionListeners.add(l);
		}
	}

	@Override
	public void addListener(BikePower.Listener l) {
		synchronized (processors) {
			processors.powerProcessor.listeners.add(l);
		}
	}

	@Override
	public void addListener(BikeTorque.Listener l) {
		synchronized (processors) {
			processors.torqueProcessor.listeners.add(l);
		}
	}

	@Override
	public void addListener(@NonNull BikeTorqueEffectiveness.Listener l) {
		synchronized (processors) {
			processors.torqueEffectivenessProcessor.listeners.add(l);
		}
	}
	
	/**
	 * Each getter returns the newest reading built for that metric, or null if no packet has
	 * carried it yet.
	 */
	@Override
	public @Nullable BikeTorqueEffectiveness.Data getBikeTorqueEffectivenessData() {
		synchronized (processors) {
			return processors.torqueEffectivenessProcessor.data;
		}
	}

	@Override
	public void removeListener(@NonNull BikeTorqueEffectiveness.Listener l) {
		synchronized (processors) {
			processors.torqueEffectivenessProcessor.listeners.remove(l);
		}
	}

	@Override
	public @Nullable BikePedalSmoothness.Data getBikePedalSmoothnessData() {
		synchronized (processors) {
			return processors.pedalSmoothnessProcessor.data;
		}
	}
	
	@Override
	public void addListener(@NonNull BikePedalSmoothness.Listener l) {
		synchronized (processors) {
			processors.pedalSmoothnessProcessor.listeners.add(l);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalSmoothness.Listener l) {
		synchronized (processors) {
			processors.pedalSmoothnessProcessor.listeners.remove(l);
		}
	}
	
	@Override
	public BikeDeadSpotAngles.Data getBikeDeadSpotAnglesData() {
		synchronized (processors) {
			return processors.deadSpotAnglesProcessor.data;
		}
	}

	@Override
	public BikeEnergy.Data getBikeEnergyData() {
		synchronized (processors) {
			return processors.energyProcessor.data;
		}
	}

	@Override
	public BikeExtremeMagnitudes.Data getBikeExtremeMagnitudesData() {
		synchronized (processors) {
			return processors.extremeMagnitudesProcessor.data;
		}
	}

	@Override
	public BikePedalPowerBalance.Data getBikePedalPowerBalanceData() {
		synchronized (processors) {
			return processors.pedalPowerProcessor.balanceData;
		}
	}

	@Override
	public BikePedalPowerContribution.Data getBikePedalPowerContributionData() {
		synchronized (processors) {
			return processors.pedalPowerProcessor.contributionData;
		}
	}

	@Override
	public BikePower.Data getBikePowerData() {
		synchronized (processors) {
			return processors.powerProcessor.data;
		}
	}

	@Override
	public BikeTorque.Data getBikeTorqueData() {
		synchronized (processors) {
			return processors.torqueProcessor.data;
		}
	}

	/**
	 * The parent handles every packet first, so crank and wheel revolution data are current before
	 * torque reads them. Packets that are not CPMM_Packet go only to the parent.
	 */
	@Override
	public void processPacket(@NonNull Packet p) {
		super.processPacket(p);

		if (p instanceof CPMM_Packet) {
			final CPMM_Packet cpmmp = (CPMM_Packet) p;

			// The lock is held across all the steps, so readers never see power from one packet
			// next to torque from an earlier one.
			synchronized (processors) {
				// The period must be computed first; every processor below uses it directly or
				// through work.
				final TimePeriod period = processors.timeProcessor.computePeriod(cpmmp);

				// Power runs before the pedal processors because they take the accumulated work it
				// returns.
				final Work work = processors.powerProcessor.updatePower(cpmmp, period);

				processors.torqueProcessor.updateTorque(cpmmp, period);
				processors.pedalPowerProcessor.updatePedalPower(cpmmp, work, period);
				processors.pedalSmoothnessProcessor.updatePedalSmoothness(cpmmp, work, period);
				processors.torqueEffectivenessProcessor.updateTorqueEffectiveness(cpmmp, work, period);

				// Energy, dead spot angles and extreme magnitudes exist only in the extended
				// packet subtype, so they are updated only for it.
				if ((cpmmp instanceof CPMMS_Packet)) {
					CPMMS_Packet cpmmsp = (CPMMS_Packet) cpmmp;

					processors.deadSpotAnglesProcessor.updateDeadSpotAngles(cpmmsp);
					processors.energyProcessor.updateEnergy(cpmmsp, period);
					processors.extremeMagnitudesProcessor.updateExtremeMagnitudes(cpmmsp);
				}
			}
		}
	}

	@Override
	public void removeListener(BikeDeadSpotAngles.Listener l) {
		synchronized (processors) {
			processors.deadSpotAnglesProcessor.listeners.remove(l);
		}
	}

	@Override
	public void removeListener(@NonNull BikeEnergy.Listener l) {
		synchronized (processors) {
			processors.energyProcessor.listeners.remove(l);
		}
	}

	@Override
	public void removeListener(@NonNull BikeExtremeMagnitudes.Listener l) {
		synchronized (processors) {
			processors.extremeMagnitudesProcessor.listeners.remove(l);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalPowerBalance.Listener l) {
		synchronized (processors) {
			processors.pedalPowerProcessor.balanceListeners.remove(l);
		}
	}

	@Override
	public void removeListener(@NonNull BikePedalPowerContribution.Listener l) {
		synchronized (processors) {
			processors.pedalPowerProcessor.contributionListeners.remove(l);
		}
	}

	@Override
	public void removeListener(BikePower.Listener l) {
		synchronized (processors) {
			processors.powerProcessor.listeners.remove(l);
		}
	}

	@Override
	public void removeListener(BikeTorque.Listener l) {
		synchronized (processors) {
			processors.torqueProcessor.listeners.remove(l);
		}
	}

	/**
	 * Clears the parent's listeners and then all nine listener sets here. Stored readings and
	 * accumulators are kept, so getters still return the last values.
	 */
	@Override
	protected void clearListeners() {
		super.clearListeners();

		synchronized (processors) {
			processors.extremeMagnitudesProcessor.listeners.clear();
			processors.energyProcessor.listeners.clear();
			processors.deadSpotAnglesProcessor.listeners.clear();
			processors.powerProcessor.listeners.clear();
			processors.torqueProcessor.listeners.clear();
			processors.pedalPowerProcessor.balanceListeners.clear();
			processors.pedalPowerProcessor.contributionListeners.clear();
			processors.pedalSmoothnessProcessor.listeners.clear();
			processors.torqueEffectivenessProcessor.listeners.clear();
		}
	}

	/**
	 * Only logs the event; accumulators and stored readings are left as they are.
	 */
	@Override
	protected void onAutoZeroDetected() {
		logger.i("onAutoZeroDetected");
	}

	/**
	 * Groups one instance of each processor. It is created once per helper, so each processor's
	 * accumulators persist for that helper's whole life.
	 */
	private class Processors {
		@NonNull
		final TorqueProcessor torqueProcessor = new TorqueProcessor();

		@NonNull
		final PedalPowerProcessor pedalPowerProcessor = new PedalPowerProcessor();

		@NonNull
		final TimeProcessor timeProcessor = new TimeProcessor();

		@NonNull
		final PowerProcessor powerProcessor = new PowerProcessor();

		@NonNull
		final EnergyProcessor energyProcessor = new EnergyProcessor();

		@NonNull
		final DeadSpotAnglesProcessor deadSpotAnglesProcessor = new DeadSpotAnglesProcessor();

		@NonNull
		final ExtremeMagnitudesProcessor extremeMagnitudesProcessor = new ExtremeMagnitudesProcessor();

		@NonNull
		final PedalSmoothnessProcessor pedalSmoothnessProcessor = new PedalSmoothnessProcessor();

		@NonNull
		final TorqueEffectivenessProcessor torqueEffectivenessProcessor = new TorqueEffectivenessProcessor();
	}
}
