package mitanix;

import net.jcip.annotations.ThreadSafe;

/*
 * TFTest1: the default transition function, Conway's Life on letters.
 *
 *    Neighbours wrap at the edges.  A lettered cell keeps its atom
 *    with 2 or 3 lettered neighbours, else it empties.  An empty cell
 *    with exactly 3 lettered neighbours gets the letter of the first
 *    of them in reading order: the row above left to right, then
 *    left, right, then the row below left to right.
 *
 */
@ThreadSafe
public class TFTest1 implements TransitionFunction {

	@Override
	public LetterAtom transition(LetterAtom[][] matrix, int x, int y) {

		int width = matrix.length;
		int height = matrix[0].length;
		int count = 0;
		LetterAtom first = null;

		for (int dy = -1; dy <= 1; dy++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (dx == 0 && dy == 0)
					continue;
				LetterAtom n = matrix[(x + dx + width) % width][(y + dy + height) % height];
				if (n != null) {
					count++;
					if (first == null)
						first = n;
				}
			}
		}

		LetterAtom self = matrix[x][y];
		if (self != null)
			return (count == 2 || count == 3) ? self : null;
		return (count == 3) ? new LetterAtom(first.letter, -1, false, false, 0, 0, 0) : null;
	}

}
