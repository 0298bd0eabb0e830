// Stand-in for the OscaR constraint solver's core: a trailed store and a propagation queue.
package oscar.cp.core

import scala.collection.mutable
import scala.util.control.NoStackTrace

/** Raised when a domain empties: it undoes the current node. */
object Inconsistency extends Exception with NoStackTrace

sealed trait CPPropagStrength
object CPPropagStrength { case object Weak extends CPPropagStrength }

abstract class Constraint(val s: CPStore, name: String) {
  /** An idempotent constraint is not queued again by its own changes. */
  var idempotent = false
  private[core] var queued = false
  def setup(l: CPPropagStrength): Unit
  def propagate(): Unit = {}
}

class CPStore {
  /** Set when a posted constraint fails or a variable is made on an empty range. */
  var failed = false
  private[this] val undos = mutable.ArrayBuffer[() => Unit]()
  private[this] val levels = mutable.ArrayBuffer[Int]()
  private[this] val queue = mutable.Queue[Constraint]()
  private[this] var current: Constraint = null

  def fail(): Nothing = throw Inconsistency

  /** Runs undo when the search leaves the current node. */
  def trail(undo: => Unit): Unit = undos += (() => undo)
  def pushState(): Unit = levels += undos.size
  def pop(): Unit = {
    val level = levels.remove(levels.size - 1)
    while (undos.size > level) undos.remove(undos.size - 1)()
  }

  def enqueue(c: Constraint): Unit =
    if (!c.queued && !(c.idempotent && (c eq current))) { c.queued = true; queue += c }

  /** Runs the queued constraints to a fixpoint; an Inconsistency empties the queue. */
  def propagate(): Unit = try {
    while (queue.nonEmpty) { current = queue.dequeue(); current.queued = false; current.propagate() }
  } finally {
    current = null
    queue.foreach(_.queued = false)
    queue.clear()
  }

  /** Posts c, calls its setup and propagates; a failure leaves the store with no solution. */
  def add(c: Constraint): Unit = if (!failed) {
    try { c.setup(CPPropagStrength.Weak); propagate() } catch { case Inconsistency => failed = true }
  }
}
