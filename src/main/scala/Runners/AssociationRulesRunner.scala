/*
 * Mines association rules X ==> Y from a whitespace-separated transaction file with the OscaR
 * constraint solver. Each non-empty line becomes a transaction of integer items, and a vertical
 * index maps each item to the transactions holding it. Body X, head Y and their union Z are
 * Boolean vectors over items. Two CoverSizeVar constraints tie the body cover size p and the rule
 * support q to those vectors, and the support and confidence bounds then link p and q. Options
 * come from the parser built by argsParser, and results go to stdout, stderr and an appended
 * results file.
 */
package Runners

import java.io.{FileWriter, File}

import Constraints.CoverSizeVar
import oscar.cp._
object AssociationRulesRunner extends CPModel with App {
  printHead()

  val parser = argsParser()
  val mySolver = solver
  parser.parse(args, Config()) match {
    case Some(config) =>
      System.err.println(s"Start AR mining on ${config.tdbFile.getAbsolutePath}")

      // Horizontal and vertical representations initialization
      val source = scala.io.Source.fromFile(config.tdbFile.getAbsolutePath)
      // Blank lines are dropped, so a transaction's index is its position among the non-empty
      // lines. getLines is lazy, so the toArray below must run before the source is closed.
      val fileLines = source.getLines().filter(!_.trim.isEmpty)
      // Any token that is not an integer makes toInt throw, which ends the run.
      val tdbHorizontal = fileLines.map(_.trim.mkString.split("\\s+").map(_.toInt)).toArray
      source.close()

      val tdbVertical = {
        // The array holds the largest item plus one entries, so items index it directly. Items
        // that never occur keep an empty set. For example, transactions "1 3" and "3" give entry 3
        // = {0,1}, entry 1 = {0} and entry 0 = {}.
        val max = tdbHorizontal.map(_.max).max
        val tdbVertical: Array[Set[Int]] = Array.fill(max + 1)(Set[Int]())
        for {i <- tdbHorizontal.indices
             v <- tdbHorizontal(i)} {
          tdbVertical(v) += i
        }
        tdbVertical
      }

      val nTrans = tdbHorizontal.length
      val nItems = tdbVertical.length

      // Variable representing the generated rule: X ==> Y
      val X = Array.fill(nItems)(CPBoolVar())
      val Y = Array.fill(nItems)(CPBoolVar())
      val Z = Array.fill(nItems)(CPBoolVar()) // the union of X and Y

      // minimum support
      var frequency = config.minsup.toInt
      // A value up to 1 counts as a fraction of the transactions and is rounded up. For example,
      // 0.25 with 10 transactions gives ceil(2.5) = 3. Larger values are absolute, and any
      // fraction is cut off by toInt.
      if (config.minsup <= 1) //relative minimum support
        frequency = (config.minsup * nTrans).ceil.toInt
      val confidence = config.minconf

      // The file is opened in the working directory, and each run appends to it.
      val fw = new FileWriter("CP4ARresults", true) // true for appending

      // This is the absolute support as a percentage of transactions, shown rounded to two
      // decimals.
      val freq = frequency.toDouble * 100 / nTrans

      import BigDecimal.RoundingMode
      System.err.println(s"min_support: $frequency(${BigDecimal(freq).setScale(2, RoundingMode.HALF_UP).toDouble}%) min_confidence: $confidence%  nTrans: $nTrans nItems: $nItems")
      fw.write(s" Mining ${config.typeOfProblem}s on${config.tdbFile.getAbsolutePath}--> min_support: $frequency(${BigDecimal(freq).setScale(2, RoundingMode.HALF_UP).toDouble}%) min_confidence: $confidence%  nTrans: $nTrans nItems: $nItems\n")

      // Because the domain starts at frequency, any body covering fewer transactions is pruned.
      val p = CPIntVar(frequency to nTrans) // the cover size of the body
      mySolver.add(new CoverSizeVar(X, p, nItems, nTrans, tdbVertical))

      for (a <- 0 to nItems - 1) mySolver.add(X(a) + Y(a) <= 1) // X and Y are disjoint
      mySolver.add(sum(Y) > 0) // the head is not empty
      mySolver.add(sum(X) > 0) // the body is not empty

      // Each Z(a) is a Boolean expression over X(a) and Y(a), so Z holds exactly the items of body
      // plus head.
      for (a <- 0 to nItems - 1) Z(a) = X(a) or Y(a)
      val q = CPIntVar(frequency to nTrans) // the support of the rule
      mySolver.add(new CoverSizeVar(Z, q, nItems, nTrans, tdbVertical))

      mySolver.add(q >= frequency) // minimum frequency constraint

      // Confidence q/p >= minconf/100 is multiplied out to avoid division. For example, with p = 8
      // and minconf 50, q must be at least 4.
      mySolver.add(q * 100 >= p * confidence) // minimum confidence constraint

      val ub: Int = config.uperbound
      val lb: Int = config.lowerbound

      if (config atmost) {
        System.err.println(s"UB = $ub (The body is of size $ub at most)\n")
        fw.write(s"UB = $ub (The body is of size $ub at most)")
        mySolver.add(sum(X) <= ub) // Body upperbound
      }
      if (config atleast) {
        System.err.println(s"LB = $lb (The head is of size $lb at least)")
        fw.write(s"LB = $lb (The head is of size $lb at least)\n")
        mySolver.add(sum(Y) >= lb) // Head lowerbound
      }

      if (config verbose) {
        mySolver.onSolution {
          print(">\t{")
          // On a solution every variable is bound, so min == 1 picks the chosen items.
          for (i <- X.indices if X(i).min == 1) print(i + ",")
          print("} ==> {")
          for (i <- Y.indices if Y(i).min == 1) print(i + ",")
          // Integer division truncates the printed confidence, so q = 5 and p = 8 print 62%.
          println("} support: " + q.value + " confidence: " + (q.value * 100) / p.value + "%")
        }
      }
      // Branching is static and binary in the chosen vector order, trying the minimum value 0
      // first. Unknown names fall back to the XYZ order.
      val branching = config.strategy match {
        case "XYZ" => binaryStatic(X ++ Y ++ Z, _.min)
        case "XZY" => binaryStatic(X ++ Z ++ Y, _.min)
        case "ZXY" => binaryStatic(Z ++ X ++ Y, _.min)
        case "ZYX" => binaryStatic(Z ++ Y ++ X, _.min)
        case "YXZ" => binaryStatic(Y ++ X ++ Z, _.min)
        case "YZX" => binaryStatic(Y ++ Z ++ X, _.min)
        case _ => binaryStatic(X ++ Y ++ Z, _.min)
      }
      (mySolver.search (branching))

      val timeout = config.timeout
      // Without onesolution the search enumerates all rules under the time limit. With it,
      // start(1) stops at the first solution.
      if (!config.one) {
        val stats = mySolver.start(timeLimit = timeout)
        System.err.println(stats)
        println(s"Time = ${stats.time / 1000.0}\tSolutions = ${stats.nSols}\tNodes = ${stats.nNodes}\tFails = ${stats.nFails}")
        fw. write(s"Time = ${stats.time / 1000.0} Solutions = ${stats.nSols} Nodes = ${stats.nNodes} Fails = ${stats.nFails}\n")
        System.err.println("...done " + this.getClass.getName)
      }
      if (config one) {
        val stats = mySolver.start(1)
        System.err.println(stats)
        println(s"Time(s) = ${stats.time / 1000.0}\tSolutions = ${stats.nSols}\tNodes = ${stats.nNodes}\tFails = ${stats.nFails}")
        fw. write(s"Time = ${stats.time / 1000.0} Solutions = ${stats.nSols} Nodes = ${stats.nNodes} Fails = ${stats.nFails}\n")
        System.err.println("...done " + this.getClass.getName)
      }
      // The separator and close are reached only after a parse succeeds, because the writer exists
      // only in this branch.
      fw. write("      -----------------------------------------------------------------     \n")
      fw. close
    // scopt has printed the error and the usage
    case None =>
  }
  def printHead(): Unit = {
    System.err.println(
    """
    /** Constraint Programming for Associaiotn Rules (OscaR Solver) v1.0
    Bugs reports : bugreports@mail.example
    */
      """)
  }
  /**
   * The positional arguments are read in order: problem type, file, minsup, minconf. Only "AR"
   * passes the type check, and minsup and minconf only need to be positive. Options -U and -L set
   * a bound and also turn its constraint on.
   */
  def argsParser(): scopt.OptionParser[Config] = new scopt.OptionParser[Config]("CP4AR") {
    override def showUsageOnError = true

    head("CP4AR", "1.0 (since october 2018)")
    arg[String]("<AR/MNR>") action { (x, c) => c.copy(typeOfProblem = x) } validate { x =>
      if (x == "AR") success else failure("Unknown type!!! AR = Association Rules mining, MNR = mininmal non-redundant association rules mining")
    } text "AR = Association Rules mining, MNR = mininmal non-redundant association rules mining"

    arg[File]("<TDB File>") action { (x, c) => c.copy(tdbFile = x) } validate { x =>
      if (x.exists()) success else failure("<TDB File> not exist")
    } text "the input transactions database"

    arg[Double]("<Minsup>") action { (x, c) => c.copy(minsup = x) } validate { x =>
      if (x > 0) success else failure("Value <minsup> must be > 0")
    } text "the minimum support - the lower bound of the frequency - represents the minimum number of transactions. If <minsup> is between 0 and 1 it the relative support and the absolute support otherwise"

    arg[Int]("<Minconf>") action { (x, c) => c.copy(minconf = x) } validate { x =>
      if (x > 0) success else failure("Value <minsup> must be > 0")
    } text "the minimum confidece must be an integer between 0 and 100"

    opt[Int]('U', "atlmostX") optional() valueName "<upper-bound>" action { (x, c) =>
      c.copy(uperbound = x, atmost = true)
    } text "the upper bound size of the body "

    opt[Int]('L', "atleastY") optional() valueName "<lower-bound>" action { (x, c) =>
      c.copy(lowerbound = x, atleast = true)
    } text ("the lower bound size of the head ")

    opt[String]('S', "Strategy") optional() valueName "<variables-strategy>" action { (x, c) => c.copy(strategy = x) } text "the variables selection strategy used (example XYZ = start with varaibles in vector X, Y then Z)"

    opt[Unit]("onesolution") abbr "one" action { (_, c) => c.copy(one = true) } text ("extract only the first rule")

    opt[Unit]("verbose") abbr "v" action { (_, c) => c.copy(verbose = true) } text ("output all rules")

    opt[Int]("timeout") abbr "to" action { (x, c) => c.copy(timeout = x) } text ("the timeout in seconds")

    help("help") text ("Usage of CP4AR")
  }
}
