package com.cynovan.util;

public class ExpressionEvaluator {
/*Description
 * Expression Evaluator
 * 
 Overview
 This is a class for evaluating expressions. It handles precedence, 
 whitespace, functions, and scientific notation.

 Working
 Expressions are parsed using the following grammar:
 <S> = <E>                       - Start
 <E> ->  <F>{+<F>|-<F>}          - Addition and Subtraction
 <F> ->  <G>{*<G>|/<G>|%<G>}     - Multiplication, Division and Remainder
 <G> ->  <H>{^<G>}               - Exponentiation
 <H> ->  <term>{!}               - Factorial
 <term> -> 
       (<E>)            - Paranthesis
       functions        - abs, fabs, floor, ceil, sqrt, exp, sin, cos, tan, asin, acos, atan, ln, log
       constant         - pi, e
       number[EX]       - scientific notation, ie 1.5e-12

 */

  /**
	 * Return the result of evaluating a simple expression.
	 * 
	 * @param source expression, e.g. "-10.2/3.1e-2 + 2^4"
	 * @return    numeric value of evaluation
	 */
	public double evaluate(String source) throws Exception {
	  // The input is held as a one-element argument array so the same scanner also serves main,
	  // which scans command-line arguments as one stream.
	  m_argv = new String[]{source};
      m_arg = 0;
      m_cp = 0; 
      m_p = m_argv[m_arg];
      // Primes m_c with the first non-space character; every parse method expects the current
      // character already loaded.
      next();
      return S();
	}  

protected String[] m_argv;


  protected char m_c;
  protected int m_argc, m_arg, m_cp = -1;
  protected String m_p;

  /**
   * Advances m_c to the next non-space character, moving across argument strings. m_cp is -1 once
   * the current string is used up, and m_c becomes '\0' when no characters are left. An empty
   * source string makes charAt throw.
   */
  protected void next() throws Exception {
    do {
      if(m_arg!=m_argv.length&&m_cp==-1) {
        m_p = m_argv[m_arg++];
        m_cp = 0;
      }
      if(m_arg!=m_argv.length) {
        m_c = m_p.charAt(m_cp++);
        if(m_cp==m_p.length()) m_cp=-1;
      }
      else { m_c='\0';m_cp=-1; }
    } while(m_c==' ');
  }

  protected double constant() throws Exception {
    return constant(true);
  }

  /**
   * With decimal false, a '.' ends the number and is left unread.
   */
  protected double constant(boolean decimal) throws Exception {
    double r=0,p=0.1,m=1;
    while(m_c>='0'&&m_c<='9') {
      r = 10*r+(m_c-'0');
      next();
    }
    if(m_c=='.') {
	  if(!decimal) return r;
      next();
      while(m_c>='0'&&m_c<='9') {
        r = r+p*(m_c-'0');
        p = p/10;
        next();
      }
    }
    if(m_c=='e'||m_c=='E') {
      next();
      if(m_c=='-'){ m = -m; next(); } else if(m_c=='+') next();
      // The exponent is parsed as a full term, so "2e(1+1)" gives 200. A sign is only taken
      // directly after 'e'.
      r *= Math.pow(10,m*term());
    }
    return r;
  }

  /**
   * Reads a lowercase name. pi and e take no argument; any other name consumes the following term
   * as its argument. An unknown name still consumes that term and yields 0.
   */
  protected double function() throws Exception {
    StringBuffer buf = new StringBuffer();
    while(m_c>='a'&&m_c<='z'){ buf.append(m_c); next(); }
    String f = buf.toString();
    if(f.equalsIgnoreCase("pi")) return Math.PI; //some constants
    if(f.equalsIgnoreCase("e")) return Math.E;
    
	double v = term();
    if(f.equalsIgnoreCase("abs")) return Math.abs(v);
    if(f.equalsIgnoreCase("fabs")) return Math.abs(v);
    if(f.equalsIgnoreCase("floor")) return Math.floor(v);
    if(f.equalsIgnoreCase("ceil")) return Math.ceil(v);
    if(f.equalsIgnoreCase("sqrt")) return Math.sqrt(v);
    if(f.equalsIgnoreCase("exp")) return Math.exp(v);
    if(f.equalsIgnoreCase("sin")) return Math.sin(v);
    if(f.equalsIgnoreCase("cos")) return Math.cos(v);
    if(f.equalsIgnoreCase("tan")) return Math.tan(v);
    if(f.equalsIgnoreCase("asin")) return Math.asin(v);
    if(f.equalsIgnoreCase("acos")) return Math.acos(v);
    if(f.equalsIgnoreCase("atan")) return Math.atan(v);
    if(f.equalsIgnoreCase("ln")) return Math.log(v);
    // log is base 2 here, while ln is the natural log.
    if(f.equalsIgnoreCase("log")) return Math.log(v)/Math.log(2);
    return 0;
  }

  // <E> -> <F>{+<F>|-<F>} - Addition and Subtraction
  protected double E() throws Exception {
    double r=F();
    while(true) {
      if(m_c=='+'){
        next();
        r += F();
      }
      else if(m_c=='-'){
        next();
        r -= F();
      }
      else return r;
    }
  }

  // <F> -> <G>{*<G>|/<G>|%<G>} - Multiplication, Division and Remainder
  protected double F() throws Exception {
    double r=G();
    while(true) {
      if(m_c=='*') {
        next();
        r *= G();
      }
      else if(m_c=='/') {
        next();
        r /= G();
      }
      else if(m_c=='%') {
        next();
        r %= G();
      }
      else return r;
    }	  
  }

  // <G> -> <H>{^<G>} - Exponentiation
  protected double G() throws Exception {
    // Recursing on the right makes ^ right-associative: 2^3^2 = 2^9 = 512.
    double r=H();
	while(true) {
      if(m_c=='^') {
		next();
		double q = G();
		r = Math.pow(r, q);
      }
      else return r;
    }	  
  }
  
  //H ->  <term>{!}      - Factorial
  protected double H() throws Exception {
    double r=term();
	if(m_c=='!'){ next(); r = factorial(r); }
	return r;
  }

  /**
   * Multiplies the integers from 2 up to v, so 3.5! gives 6, and any v below 2 gives 1.
   */
  protected static double factorial(double v) throws Exception {
    double r=1, i;
    for(i=2;i<=v;i++) r*=i;
	return r;
  }

  // <term> -> 
  //     (<E>)            - Paranthesis
  //     functions        - abs, fabs, floor, ceil, sqrt, exp, sin, cos, tan, asin, acos, atan, ln, log
  //     constant         - pi, e
  //     number[EX]       - scientific notation, ie 1.5e-12

  protected double term() throws Exception {
    // m is always 1. There is no unary minus, so "-3" throws "Invalid Character: -".
    int m=1;
    if(m_c=='(') {
      next();
      double r = E();
      if(m_c!=')')throw new Exception("Invalid Expression");
      next();
      return m*r;
    }
    else if((m_c>='0'&&m_c<='9')||m_c=='.') return m*constant();
    else if(m_c>='a'&&m_c<='z') return m*function();
    throw new Exception("Invalid Character: "+m_c);
	  
  }

  // <S> -> <E> - Start; the whole input must be consumed
  protected double S() throws Exception {
	double r = E();
	// m_cp stays -1 after the last character is read, so trailing unparsed input is reported.
	if(m_cp!=-1)throw new Exception("Invalid Expression");
	return r;
  }

  public static void main(String[] args) {
    ExpressionEvaluator ee = new ExpressionEvaluator();
    ee.m_argc = args.length;
    ee.m_argv = args;
    ee.m_arg = 0;
    ee.m_cp = 0; 
    ee.m_p = ee.m_argv[ee.m_arg];

    try {
      ee.next();
    }
    catch(Exception e) {
    }
  }
 }
