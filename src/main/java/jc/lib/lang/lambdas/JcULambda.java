package jc.lib.lang.lambdas;

/**
 * Holds the functional interfaces that the project passes around.
 */
public final class JcULambda {
	private JcULambda() {}

	/** Takes a T, returns a U. */
	@FunctionalInterface
	public interface JcLambda_TrU<T, U> {
		public U run(T pT);
	}

	/** Takes a T, returns a T. */
	@FunctionalInterface
	public interface JcLambda_TrT<T> {
		public T run(T pT);
	}

	/** Takes a T, returns nothing. */
	@FunctionalInterface
	public interface JcLambda_T<T> {
		public void run(T pT);
	}

	/** Tests a T. */
	@FunctionalInterface
	public interface JcGenericLambdaTest<T> {
		public boolean run(T pT);
	}
}
