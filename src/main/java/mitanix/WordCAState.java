package mitanix;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/*
 * WordCAState: one generation of the CA, a matrix indexed [x][y]
 *    (null is an empty cell) and its generation number.
 *
 *    The matrix is copied on the way in and on the way out,
 *    so no caller can change a state.
 *
 */
@Immutable
public final class WordCAState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LetterAtom[][] matrix;
	public final long generation;

	public WordCAState(LetterAtom[][] matrix, long generation) {

		this.matrix = WordCAState.copy(matrix);
		this.generation = generation;
	}

	// clone2DArray: a copy of the matrix that the caller may write into.
	public LetterAtom[][] clone2DArray() {

		return WordCAState.copy(this.matrix);
	}

	private static LetterAtom[][] copy(LetterAtom[][] matrix) {

		LetterAtom[][] retval = new LetterAtom[matrix.length][];
		for (int x = 0; x < matrix.length; x++)
			retval[x] = matrix[x].clone();
		return retval;
	}

	/*
	 * toString: "generation N", then one line per row y from the top,
	 *    one character per column x, '.' for an empty cell.
	 *
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder("generation " + this.generation);
		for (int y = 0; y < this.matrix[0].length; y++) {
			sb.append('\n');
			for (int x = 0; x < this.matrix.length; x++)
				sb.append(this.matrix[x][y] == null ? '.' : this.matrix[x][y].letter);
		}
		return sb.toString();
	}

}
