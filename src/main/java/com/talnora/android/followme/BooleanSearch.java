/*
 * Turns a free-text query with AND, OR, NOT (or &, |, !) and quoted phrases into an expression
 * tree. It renders the tree as a SQL condition template with one LIKE placeholder per term, and it
 * scores text against the same terms. setSearchString runs the whole chain: reset the term lists,
 * build the tree with two stacks, then walk it to write the template and sort each term into
 * required or optional, include or exclude. The getters and score read that state, so they are
 * meaningful only after setSearchString.
 */
package com.talnora.android.followme;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BooleanSearch {
	
	/**
	 * Stands in for the column in the template; getQuery swaps in the real name, so one parse
	 * serves any column.
	 */
	public static final String COLUMN_NAME = "%%COLUMN_NAME%%";
	
	String searchString;
	String queryTemplate;
	/**
	 * One "%term%" value per term in input order. This matches the order of the LIKE placeholders,
	 * because the tree keeps operands in input order and is written left to right.
	 */
	String[] queryParams;
	List<String> searchTerms;
    /**
     * These lists are filled while the template is written. A term at the top or under AND is
     * required, one under OR is optional, and a term written with NOT LIKE is an exclude.
     */
    List<String> optionalInclude;
    List<String> optionalExclude;
    List<String> requiredInclude;
    List<String> requiredExclude;
	Expression syntaxTree;
	
	public BooleanSearch() {
	}
	
	public void setSearchString(String s) {
		searchString = s;
		parseSearchString();
	}

    public String getQuery(String column) {
		return queryTemplate.replace(COLUMN_NAME, column);
	}
	
	public String[] getQueryParams() {
		return queryParams;
	}
	public List<String> getSearchTerms() { return searchTerms; }

    /**
     * Scores the subject out of p per term and returns the average. Example with p = 100, subject
     * "harry potter" (12 chars) and optional terms harry and potter: harry starts the subject,
     * giving 50 + 5/12*50 = 70.83; potter occurs only inside, giving 25 + 6/12*25 = 37.5; the
     * score is 108.33 / 2 = 54.17.
     */
    public double score(String subject, int p) {
        double score = 0;
        if (subject == null || subject.length() == 0) {
            return score;
        }
        String s = subject.toLowerCase().trim();
        int length = s.length();

        // p == points to assign
        int count = 0;
        double points = 0;
        double halfPoints = ((double)p) / 2;
        double quarterPoints = ((double)p) / 4;
        for (String term : searchTerms) {
            if (term == null || term.length() <= 0) {
                continue;
            }
            count += 1;
            term = term.toLowerCase().trim();
            if (s.contains(term)) {
                if (s.startsWith(term)) {
                    // A required exclude found anywhere in the subject, or a required include that
                    // is missing, zeroes the whole score at once.
                    if (requiredExclude.contains(term)) {
                        return 0;
                    }
                    if (optionalInclude.contains(term) || requiredInclude.contains(term)) {
                        if (term.length() == length) {
                            points += p;
                        } else {
                            points += (((double)term.length() / (double)length) * halfPoints) + halfPoints;
                        }
                        continue;
                    }

                } else {    // startsWith false
                    if (requiredExclude.contains(term)) {
                        return 0;
                    }
                    if (optionalInclude.contains(term) || requiredInclude.contains(term)) {
                        points += (((double)term.length() / (double)length) * quarterPoints) + quarterPoints;
                    }
                }
                // An optional exclude found in the subject earns nothing for that term, but it
                // does not zero the score.
                continue;
            } else {  // subject does not contain current term ...

                if (requiredInclude.contains(term)) {
                    return 0;
                }
                // An exclude term that is absent earns full points.
                if (requiredExclude.contains(term) || optionalExclude.contains(term)) {
                    points += p;
                }
            }
        }

        // If every term is empty, count stays 0; returning here avoids dividing by zero.
        if (count == 0) {
            return 0;
        }
        score = points / count;

        return score;
    }
    protected void parseSearchString() {
    	// The lists must exist before generateQueryTemplate adds to them; recreating them lets one
    	// object be reused for a new string.
    	searchTerms = new ArrayList<String>();
        optionalExclude = new ArrayList<String>();
        optionalInclude = new ArrayList<String>();
        requiredExclude = new ArrayList<String>();
        requiredInclude = new ArrayList<String>();

    	generateSyntaxTree();
    	generateQueryTemplate();
    }
    protected void generateSyntaxTree() {
    	searchTerms = new ArrayList<String>();
    	if (searchString != null) {
    		// A token is a double-quoted phrase, matched up to the next quote, or a run of
    		// non-space characters. Quotes are stripped later, so "new york" becomes one term.
    		Pattern tokenPattern = Pattern.compile("(\".+?\"|\\S*)\\s*");
    		Matcher m = tokenPattern.matcher(searchString);
    		
    		List<String> paramList = new ArrayList<String>();
    		Stack<Expression> operatorStack = new Stack<Expression>();
    		Stack<Expression> operandStack = new Stack<Expression>();
    	    Expression previousE = null;
    		
    		Expression e = null;
    		while ((e = getNextToken(m)) != null) {
    			
    			if (e.type > Expression.NOT) {
    				// binary operator
    				operatorStack.add(e);
    				previousE = e;
    			} else {    // operand or NOT
                    // previous expression was a term, so add an implicit
                    // operator: AND before a NOT, otherwise OR
                    if (previousE != null && previousE.type < Expression.NOT) {
                        if (e.type == Expression.NOT) {
                            Expression op = new Expression();
                            op.type = Expression.AND;
                            operatorStack.push(op);
                        } else {
                            Expression op = new Expression();
                            op.type = Expression.OR;
                            operatorStack.push(op);
                        }
                    }
                    if (e.type == Expression.NOT) {
                        operatorStack.push(e);
                    } else {
                        searchTerms.add(e.value);
                        paramList.add("%" + e.value + "%");
                        operandStack.push(e);
                    }
	    			previousE = e;
    			}
    		}
    		queryParams = paramList.toArray(new String[paramList.size()]);
        	
	    	// Operators are popped from the last one backwards, each taking the top operands, so
	    	// the tree groups to the right with no precedence: "a AND b OR c" becomes a AND (b OR
	    	// c).
	    	while (operatorStack.size() > 0) {
	    		Expression curOperator = operatorStack.pop();
                // Leftover operators with no operand are dropped; a string holding only AND ends
                // with a null tree, an empty template and no parameters.
                if (operandStack.size() < 1) {
                    break;
                }
	    			if (curOperator.type > Expression.NOT) {
                        if (!operandStack.empty()) {
	    				    curOperator.right = operandStack.pop();
                        }
                        if (!operandStack.empty()) {
                            curOperator.left = operandStack.pop();
                        }
		    			operandStack.push(curOperator);
                    } else if (curOperator.type == Expression.NOT) {
                        if (!operandStack.empty()) {
                            curOperator.right = operandStack.pop();
                        }
                        operandStack.push(curOperator);
	    			}
    		}

            if (!operandStack.empty()) {
	    	    syntaxTree = operandStack.pop();
	        } else {
                syntaxTree = null;
            }
    	} else {    // searchString is null
            queryParams = new String[0];
    		syntaxTree = null;
    	}
    }
    protected void generateQueryTemplate() {
    	StringBuilder query = new StringBuilder();
    	if (syntaxTree != null) {
    		parseExpression(syntaxTree, query, false, null);
    	}
    	queryTemplate = query.toString();
    }
    protected Expression getNextToken(Matcher m) {
    	if (m.find()) {
    		String s = m.group(1).replace("\"", "").trim();
    		// The \S* branch can match an empty string, for example at the end of input; such
    		// matches are skipped.
    		while (s.length() < 1 && m.find()) {
    			s = m.group(1).replace("\"", "").trim();
    		}
    		if (s.length() > 0) {
    			// Keywords are compared in upper case, so lowercase or, and and not are operators
    			// too.
    			String us = s.toUpperCase();
    			Expression e = new Expression();

    			if ("OR".equals(us) || "|".equals(us)) {
    				e.type = Expression.OR;
    			} else if ("AND".equals(us) || "&".equals(us)) {
    				e.type = Expression.AND;
    			} else if ("NOT".equals(us) || "!".equals(us)) {
    				e.type = Expression.NOT;
    			} else {
    				e.type = Expression.TERM;
    				e.value = s;
    			}
    			
    			return e;
    		}
    	}
    	return null;
    }
    /**
     * Appends SQL for expr to qString. A term is written with NOT LIKE when notFlag is set, and a
     * NOT node sets it for its right child. parentType is the type of the node above, except that
     * a NOT passes its own parent's type through. Example: AND(a, NOT(b)) gives "(%%COLUMN_NAME%%
     * LIKE ? ) AND ((%%COLUMN_NAME%% NOT LIKE ? ))", which makes a a required include and b a
     * required exclude.
     */
    protected void parseExpression(Expression expr, StringBuilder qString, boolean notFlag, Integer parentType) {

    	if (expr.type <= Expression.TERM) {
    		// term
    		if (expr.value != null) {
    		    qString.append(COLUMN_NAME);
    		    if (notFlag) {
    		    	qString.append(" NOT ");
    		    }
    		    qString.append(" LIKE ? ");
    		    if (!notFlag) {
                    if (parentType == null || parentType == Expression.AND) {
                        requiredInclude.add(expr.value.toLowerCase());
                    } else if (parentType == Expression.OR) {
                        optionalInclude.add(expr.value.toLowerCase());
                    }
    		    } else {
                    if (parentType == null || parentType == Expression.AND) {
                        requiredExclude.add(expr.value.toLowerCase());
                    } else if (parentType == Expression.OR) {
                        optionalExclude.add(expr.value.toLowerCase());
                    }
                }
    		}
    	} else {
    		// operation ...
    		if (expr.left != null) {
    	    	// Each operand is wrapped in its own parentheses so the SQL keeps the tree's
    	    	// grouping.
    	    	qString.append("(");
    			parseExpression(expr.left, qString, notFlag, expr.type);
    	    	qString.append(")");
    		}
    		boolean notNext = false;
    		if (expr.type == Expression.OR && expr.left != null && expr.right != null) {
    	    	qString.append(" OR ");
    		} else if (expr.type == Expression.AND && expr.left != null && expr.right != null) {
    	    	qString.append(" AND ");
            } else if (expr.type == Expression.NOT && expr.right != null) {
                notNext = true;
            }
            if (expr.right != null) {
                qString.append("(");
                parseExpression(expr.right, qString, notNext, notNext ? parentType : expr.type);
                qString.append(")");
            }
    	}
    }

    /**
     * A TERM node carries value, AND and OR use left and right, and NOT uses right only. The
     * constant order matters, because the code tests type > NOT for binary operators and type <
     * NOT for terms.
     */
    private class Expression {

    	public static final int TERM = 0;
    	public static final int NOT = 1;
    	public static final int AND = 2;
    	public static final int OR = 3;
    	
    	public int type;
    	public String value;
    	
    	Expression left;
    	Expression right;
    }
    
}
