// Stand-in for the OscaR constraint solver: what `import oscar.cp._` gives this project.
package oscar

import scala.collection.mutable.ArrayBuffer

package object cp {
  type CPIntVar = core.variables.CPIntVar
  val CPIntVar = core.variables.CPIntVar
  type CPBoolVar = core.variables.CPBoolVar
  val CPBoolVar = core.variables.CPBoolVar
  /** The next decision, a variable and a value, or None where all are bound. */
  type Branching = () => Option[(CPIntVar, Int)]

  /** A new variable equal to the sum of vars. */
  def sum(vars: Array[_ <: CPIntVar]): CPIntVar = CPIntVar.linear(vars.map(_ => 1), vars)

  /** Branches on the first unbound variable in array order: left assigns valHeuristic(x), right removes it. */
  def binaryStatic(vars: Array[_ <: CPIntVar], valHeuristic: CPIntVar => Int): Branching =
    () => vars.find(!_.isBound).map(x => (x, valHeuristic(x)))
}

package cp {
  trait CPModel {
    implicit val solver: CPSolver = new CPSolver
  }

  case class SearchStatistics(time: Long, nSols: Int, nNodes: Int, nFails: Int) {
    override def toString: String = s"time(ms): $time\nnSols: $nSols\nnNodes: $nNodes\nnFails: $nFails\n"
  }

  /** Depth-first search over a branching, with the store's propagation at each node. */
  class CPSolver extends core.CPStore {
    private[this] var branching: Branching = () => None
    private[this] val solutionBlocks = ArrayBuffer[() => Unit]()

    def onSolution(block: => Unit): Unit = solutionBlocks += (() => block)
    def search(b: Branching): Unit = branching = b

    /** Stops after nSols solutions or timeLimit seconds. */
    def start(nSols: Int = Int.MaxValue, timeLimit: Int = Int.MaxValue): SearchStatistics = {
      val t0 = System.currentTimeMillis
      var sols, nodes, fails = 0
      def done = sols >= nSols || System.currentTimeMillis - t0 > timeLimit * 1000L
      def dfs(): Unit = branching() match {
        case None => sols += 1; solutionBlocks.foreach(_())
        case Some((x, v)) =>
          for (branch <- List(() => x.assign(v), () => x.removeValue(v)) if !done) {
            pushState()
            nodes += 1
            try { branch(); propagate(); dfs() } catch { case core.Inconsistency => fails += 1 }
            pop()
          }
      }
      if (!failed) dfs()
      SearchStatistics(System.currentTimeMillis - t0, sols, nodes, fails)
    }
  }
}
