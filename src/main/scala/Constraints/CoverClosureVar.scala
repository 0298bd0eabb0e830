package Constraints

import oscar.cp.core.variables.{CPBoolVar, CPIntVar}

/**
 * CoverSizeVar on Z, with Z delta-closed: no item outside Z loses at most delta transactions of
 * Z's cover when added to Z. With delta = 0, Z is closed.
 */
class CoverClosureVar(Z: Array[CPBoolVar], q: CPIntVar, delta: Int, nItems: Int, nTrans: Int, TDB: Array[Set[Int]]) extends CoverSizeVar(Z, q, nItems, nTrans, TDB) {

  override def propagate(): Unit = {
    val cardinality = cover()
    val kept = columns.map(coverage.intersectCount)
    // An item whose column holds all of C belongs to Z: an item at 0 fails here.
    for (i <- 0 until nItems if !I(i).isTrue && kept(i) == cardinality) I(i).removeValue(0)
    if (I.forall(_.isBound) && (0 until nItems).exists(i => !I(i).isTrue && cardinality - kept(i) <= delta))
      s.fail()
    bound()
  }
}
