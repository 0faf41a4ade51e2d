/*
 * Mutable accumulator of a duration and an amount of money, both starting at zero; add folds
 * another accumulator into this one.
 */
package jc.io.net.http.projectmanager.util;

import java.time.Duration;

public class TimeIsMoney {
	private Duration duration = Duration.ofMillis(0);
	private float    money    = 0;

	public void addDuration(Duration pDur) {
		duration = duration.plus(pDur);
	}

	public void addMoney(float pMoney) {
		money += pMoney;
	}

	public void add(TimeIsMoney pTIM) {
		addDuration(pTIM.duration);
		addMoney(pTIM.money);
	}

	public Duration getDuration() {
		return duration;
	}

	public float getMoney() {
		return money;
	}
}
