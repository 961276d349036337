/*
 * A single method that maps x to its residual, with no state of its own.
 */
package dalvaRex;

/** A function of one variable whose root BrentSolver finds. */
interface ResidualFunction {
    double evaluate(double x);
}
