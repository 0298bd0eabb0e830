package Constraints

import org.junit.Assert._
import org.junit.Test
import oscar.cp._
import utils.ReversibleSparseBitSet2

class CoverTest {
  // The transactions of each item, over 4 transactions: item 2 is in all, item 3 in none.
  private val tdb = Array(Set(0, 1, 2), Set(0, 1), Set(0, 1, 2, 3), Set[Int]())

  @Test def coverSizeFilters(): Unit = {
    implicit val solver: CPSolver = new CPSolver
    val I = Array.fill(4)(CPBoolVar())
    val sup = CPIntVar(1 to 9)
    solver.add(new CoverSizeVar(I, sup, 4, 4, tdb))
    // sup <= |C| = 4, item 3 would leave fewer than sup.min transactions, and the unbound items
    // 0, 1 and 2 share two transactions.
    assertEquals((0, 2, 4), (I(3).max, sup.min, sup.max))
    solver.add(I(0) >= 1)
    assertEquals((3, false), (sup.max, I(1).isBound))
    solver.add(I(1) >= 1)
    assertEquals((true, 2), (sup.isBound, sup.value))
  }

  @Test def coverClosure(): Unit = {
    implicit val solver: CPSolver = new CPSolver
    val Z = Array.fill(4)(CPBoolVar())
    solver.add(new CoverClosureVar(Z, CPIntVar(1 to 4), 0, 4, 4, tdb))
    assertTrue(Z(2).isTrue)
    solver.add(Z(1) >= 1)
    // Item 0 holds the whole cover {0, 1} of Z, so it joins Z.
    assertTrue(Z(0).isTrue)

    val other = new CPSolver
    val W = Array.fill(4)(CPBoolVar()(other))
    other.add(new CoverClosureVar(W, CPIntVar(1 to 4)(other), 0, 4, 4, tdb))
    other.add(W(0) <= 0)
    other.add(W(1) >= 1)
    assertTrue(other.failed)
  }

  @Test def bitSetRestoredOnBacktrack(): Unit = {
    val solver = new CPSolver
    val bits = new ReversibleSparseBitSet2(solver, 70, 0 until 70)
    val column = new bits.BitSet(Set(1, 65, 69))
    solver.pushState()
    assertTrue(bits.intersectWith(column))
    assertFalse(bits.intersectWith(column))
    assertEquals((3, 2), (bits.count(), bits.intersectCount(new bits.BitSet(Set(0, 1, 65)))))
    solver.pop()
    assertEquals(70, bits.count())
  }
}
