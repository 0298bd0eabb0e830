package Constraints

import oscar.cp.core.{CPPropagStrength, Constraint}
import oscar.cp.core.variables.{CPBoolVar, CPIntVar}
import utils.ReversibleSparseBitSet2

/**
 * sup is the number of transactions that hold every item whose variable is 1; TDB(i) holds the
 * transactions that hold item i.
 */
class CoverSizeVar(val I: Array[CPBoolVar], val sup: CPIntVar, val nItems: Int, val nTrans: Int, TDB: Array[Set[Int]]) extends Constraint(I(0).store, "CoverSizeVar") {

  idempotent = true

  protected[this] val coverage = new ReversibleSparseBitSet2(s, nTrans, 0 until nTrans)
  protected[this] val columns = Array.tabulate(nItems)(x => new coverage.BitSet(TDB(x)))

  override def setup(l: CPPropagStrength): Unit = {
    for (i <- 0 until nItems if !I(i).isBound) I(i).callPropagateWhenBind(this)
    propagate()
  }

  override def propagate(): Unit = {
    cover()
    bound()
  }

  /**
   * Sets coverage to the cover C of the items at 1 and returns |C|: sup <= |C|, and an unbound
   * item that would leave fewer than sup.min transactions is set to 0.
   */
  protected def cover(): Int = {
    coverage.clear()
    for (i <- 0 until nItems if I(i).isTrue) coverage.intersectWith(columns(i))
    val cardinality = coverage.count()
    sup.updateMax(cardinality)
    for (i <- 0 until nItems if !I(i).isBound && coverage.intersectCount(columns(i)) < sup.min)
      I(i).removeValue(1)
    cardinality
  }

  /** sup >= |C| once every unbound item is added; this leaves coverage narrowed. */
  protected def bound(): Unit = {
    for (i <- 0 until nItems if !I(i).isBound) coverage.intersectWith(columns(i))
    sup.updateMin(coverage.count())
  }
}
