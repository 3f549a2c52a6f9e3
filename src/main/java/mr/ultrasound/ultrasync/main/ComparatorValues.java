package mr.ultrasound.ultrasync.main;

import java.util.Comparator;

/**
 * Orders marked list positions from the highest down. Items are removed one position at a time,
 * and removing a later item first leaves every earlier position pointing at its own item.
 */
public class ComparatorValues implements Comparator<Integer> {
	@Override
	public int compare(Integer lhs, Integer rhs) {
		return rhs.compareTo(lhs);
	}
}
