package com.melvitro.plans;

import com.melvitro.plans.maneuver.Maneuver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of maneuvers, each executed once when its object reaches its epoch.
 */
public class Mission {
	private List<Maneuver> pending = new ArrayList<Maneuver>();

	public void add(Maneuver maneuver) {
		pending.add(maneuver);
	}

	public void update() {
		Iterator<Maneuver> it = pending.iterator();
		while (it.hasNext()) {
			Maneuver m = it.next();
			if (m.object.getEpoch() >= m.epoch) {
				m.execute();
				it.remove();
			}
		}
	}
}
