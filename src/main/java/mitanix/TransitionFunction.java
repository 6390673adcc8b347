package mitanix;

/*
 * TransitionFunction: computes the cell (x, y) of the next generation
 *    from the current matrix, indexed [x][y], where null is an empty cell.
 *
 * One instance serves all worker threads at once, so an
 *    implementation must be safe for concurrent calls.
 *
 */
public interface TransitionFunction {

	LetterAtom transition(LetterAtom[][] matrix, int x, int y);

}
