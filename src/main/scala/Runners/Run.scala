/*
 * Picks a runner from the first command-line argument and passes it the full argument array,
 * including that type token; an unknown type, or no arguments at all, runs the association-rules
 * runner.
 */
package Runners

import oscar.cp._
import java.io._


/**
 * Each field has a default, so a Config can be built with only the options a run sets.
 */
case class Config(typeOfProblem: String = "", tdbFile: java.io.File = new File("."),minsup:Double = 0 ,minconf:Int = 0 ,uperbound:Int = 0,lowerbound:Int = 0, timeout: Int = 3600, strategy: String = "",atmost:Boolean=false,atleast:Boolean=false,verbose:Boolean=false,one:Boolean=false,delta:Int=0,supfile:java.io.File=new File("."))

object Run extends CPModel with App{
  try{
    // With no arguments, args(0) throws ArrayIndexOutOfBoundsException, which the guarded handler
    // below catches.
    args(0) match {
      case "AR" => AssociationRulesRunner.main(args)
      case "MNR" => MNRRunner.main(args)
      case _ => AssociationRulesRunner.main(args)
    }
  }catch {
    // no problem type given: fall back to association rules
    case e:ArrayIndexOutOfBoundsException if args.isEmpty =>
      AssociationRulesRunner.main(args)
  }
}
