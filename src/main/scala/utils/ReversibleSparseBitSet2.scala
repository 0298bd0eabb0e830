package utils

import oscar.cp.core.CPStore

/**
 * A set of indices below n, kept as 64-bit words trailed in the store, so that backtracking
 * restores it.
 */
class ReversibleSparseBitSet2(val s: CPStore, val n: Int, initial: Iterable[Int]) {

  private[this] val nWords = (n + 63) >>> 6
  private[this] def toWords(set: Iterable[Int]): Array[Long] = {
    val w = new Array[Long](nWords)
    for (i <- set) w(i >>> 6) |= 1L << i
    w
  }
  private[this] val init = toWords(initial)
  private[this] val words = init.clone

  /** A fixed column, such as the transactions that hold one item. */
  class BitSet(set: Iterable[Int]) {
    private[ReversibleSparseBitSet2] val words = toWords(set)
  }

  private[this] def setWord(i: Int, w: Long): Unit = if (words(i) != w) {
    val old = words(i)
    s.trail(words(i) = old)
    words(i) = w
  }

  /** Puts the set back to its initial values. */
  def clear(): Unit = for (i <- 0 until nWords) setWord(i, init(i))

  /** True when the set changed. */
  def intersectWith(b: BitSet): Boolean = {
    var changed = false
    for (i <- 0 until nWords) {
      val w = words(i) & b.words(i)
      changed |= w != words(i)
      setWord(i, w)
    }
    changed
  }

  def count(): Int = words.map(java.lang.Long.bitCount).sum

  /** The size of the intersection with b; the set stays as it is. */
  def intersectCount(b: BitSet): Int = (0 until nWords).map(i => java.lang.Long.bitCount(words(i) & b.words(i))).sum
}
