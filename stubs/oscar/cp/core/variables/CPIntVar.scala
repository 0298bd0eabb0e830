// Stand-in for the OscaR solver's variables: interval domains trailed in the store.
package oscar.cp.core.variables

import oscar.cp.core.{CPPropagStrength, CPStore, Constraint}
import scala.collection.mutable.ArrayBuffer

class CPIntVar(val store: CPStore, lb: Int, ub: Int) {
  private[this] var mn = lb
  private[this] var mx = ub
  private[this] val onBind, onBounds = ArrayBuffer[Constraint]()
  if (lb > ub) store.failed = true

  def min: Int = mn
  def max: Int = mx
  def isBound: Boolean = mn == mx
  def value: Int = mn

  def updateMin(v: Int): Unit = if (v > mn) set(v, mx)
  def updateMax(v: Int): Unit = if (v < mx) set(mn, v)
  def assign(v: Int): Unit = set(v max mn, v min mx)
  /** Only a bound can go: removing an inner value leaves the interval as it is. */
  def removeValue(v: Int): Unit = if (v == mn) updateMin(v + 1) else if (v == mx) updateMax(v - 1)

  private[this] def set(a: Int, b: Int): Unit = if (a != mn || b != mx) {
    if (a > b) store.fail()
    val (a0, b0) = (mn, mx)
    store.trail { mn = a0; mx = b0 }
    mn = a; mx = b
    onBounds.foreach(store.enqueue)
    if (a == b) onBind.foreach(store.enqueue)
  }

  def callPropagateWhenBind(c: Constraint): Unit = onBind += c
  def callPropagateWhenBoundsChange(c: Constraint): Unit = onBounds += c

  def +(y: CPIntVar): CPIntVar = CPIntVar.linear(Array(1, 1), Array(this, y))
  def *(k: Int): CPIntVar = CPIntVar.linear(Array(k), Array(this))
  def <=(k: Int): Constraint = new Linear(Array(1), Seq(this), -Linear.Inf, k)
  def >=(k: Int): Constraint = new Linear(Array(1), Seq(this), k, Linear.Inf)
  def >(k: Int): Constraint = this >= (k + 1)
  def >=(y: CPIntVar): Constraint = new Linear(Array(1, -1), Seq(this, y), 0, Linear.Inf)
}

object CPIntVar {
  /** A variable on an inclusive range; an empty one leaves the store with no solution. */
  def apply(r: Range)(implicit store: CPStore): CPIntVar = new CPIntVar(store, r.start, r.end)

  /**
   * A new variable equal to the sum of coefs(i) * vars(i), tied to them by a posted constraint,
   * which also gives it its bounds.
   */
  def linear(coefs: Array[Int], vars: Array[_ <: CPIntVar]): CPIntVar = {
    val z = new CPIntVar(vars(0).store, Int.MinValue, Int.MaxValue)
    z.store.add(new Linear(coefs :+ -1, vars.toSeq :+ z, 0, 0))
    z
  }
}

class CPBoolVar(s: CPStore) extends CPIntVar(s, 0, 1) {
  def isTrue: Boolean = min == 1
  /** A new variable equal to the disjunction: z >= x, z >= y and z <= x + y. */
  def or(y: CPBoolVar): CPBoolVar = {
    val z = new CPBoolVar(s)
    s.add(z >= this); s.add(z >= y); s.add(this + y >= z)
    z
  }
}

object CPBoolVar {
  def apply()(implicit store: CPStore): CPBoolVar = new CPBoolVar(store)
}

/** lo <= sum of coefs(i) * vars(i) <= hi, filtered on bounds. */
class Linear(coefs: Array[Int], vars: Seq[CPIntVar], lo: Long, hi: Long) extends Constraint(vars.head.store, "Linear") {
  override def setup(l: CPPropagStrength): Unit = {
    vars.foreach(_.callPropagateWhenBoundsChange(this))
    propagate()
  }

  override def propagate(): Unit = {
    val terms = coefs.indices.map(i => (coefs(i).toLong * vars(i).min, coefs(i).toLong * vars(i).max))
    val low = terms.map(t => t._1 min t._2)
    val high = terms.map(t => t._1 max t._2)
    val (lowSum, highSum) = (low.sum, high.sum)
    for (i <- coefs.indices) {
      val c = coefs(i).toLong
      // Bounds on c * vars(i) left by the other terms.
      val from = lo - (highSum - high(i))
      val to = hi - (lowSum - low(i))
      val (a, b) = if (c > 0) (from, to) else (to, from)
      vars(i).updateMin(Linear.clamp(-Math.floorDiv(-a, c)))
      vars(i).updateMax(Linear.clamp(Math.floorDiv(b, c)))
    }
  }
}

object Linear {
  val Inf: Long = 1L << 50
  def clamp(v: Long): Int = (v max Int.MinValue min Int.MaxValue).toInt
}
