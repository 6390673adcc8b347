package mitanix;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/*
 * LetterAtom: one cell of the CA, holding a letter.
 *
 *    The six values after the letter are kept as given;
 *    nothing reads them yet.
 *
 */
@Immutable
public final class LetterAtom implements Serializable {

	private static final long serialVersionUID = 1L;

	public final char letter;
	public final int value1;
	public final boolean flag1;
	public final boolean flag2;
	public final int value2;
	public final int value3;
	public final int value4;

	public LetterAtom(char letter,
	                  int value1,
	                  boolean flag1,
	                  boolean flag2,
	                  int value2,
	                  int value3,
	                  int value4) {

		this.letter = letter;
		this.value1 = value1;
		this.flag1 = flag1;
		this.flag2 = flag2;
		this.value2 = value2;
		this.value3 = value3;
		this.value4 = value4;
	}

}
