/*
 * Assembles an SQL statement from separately accumulated clauses and emits them in SQL order
 * through getQuery or toString. The static helpers append bind values to a list, which must follow
 * the order of the ? placeholders in the text.
 */
package com.talnora.android.followme;

import java.util.List;

public class QueryBuilder {
	public static void addParams(List<String> queryParams, String[] params){
		// Values are copied in array order. A null array adds nothing.
		if(params!=null)
		for(int i=0; i<params.length; i++)
			queryParams.add(params[i]);
	}


	public static void addParam(List<String> queryParams, String param, int instances)
	{
		// Adds the same value once per repeated placeholder. Zero or a negative count adds
		// nothing.
		for(int i=0; i<instances; i++)
			queryParams.add(param);
	}


	StringBuilder query;
	String select;
	StringBuilder from;
	StringBuilder joins;
	StringBuilder where;
	StringBuilder group;
	StringBuilder having;
	StringBuilder order;
	
	/**
	 * select stays null here and must be set before getQuery, since new StringBuilder(null) throws
	 * NullPointerException.
	 */
	public QueryBuilder(){
		from = new StringBuilder();
		joins = new StringBuilder();
		where = new StringBuilder();
		group = new StringBuilder();
		having = new StringBuilder();
		order = new StringBuilder();
	}
	
	/**
	 * Used verbatim, so the text must include the SELECT keyword, unlike addSelect.
	 */
	public QueryBuilder(String select){
		this.select = select;
		from = new StringBuilder();
		joins = new StringBuilder();
		where = new StringBuilder();
		group = new StringBuilder();
		having = new StringBuilder();
		order = new StringBuilder();
	}
	
	public String toString(){
		return getQuery();
	}
	
	public void setSelect(String select){
		this.select = select;
	}
	
	public void addSelect(String select){
		// The first call adds the keyword and later calls add commas. addSelect("a");
		// addSelect("b") gives "SELECT a,b".
		if(this.select == null)
			this.select = "SELECT " + select;
		else
			this.select += "," + select;
	}
	
	public void append(String append){
		// Conditions are joined without parentheses. append("x"), appendAnd("y"), append("z")
		// gives "x AND y OR z", which SQL evaluates as (x AND y) OR z.
		if(where.length() > 0) where.append(" OR ");
		where.append(append);
	}
	
	public void appendAnd(String append){
		if(where.length() > 0) where.append(" AND ");
		where.append(append);
	}
	
	public void addFrom(String from){
		if(this.from.length() > 0) this.from.append(", ");
		this.from.append(from);
	}
	
	public void addJoin(String join){
		if(joins.length() > 0) joins.append(" ");
		joins.append(join);
	}
	
	public void addGroup(String groupBy){
		if(group.length() > 0) group.append(", ");
		group.append(groupBy);
	}
	
	public void addHaving(String have){
		if(having.length() > 0) having.append(", ");
		having.append(have);
	}
	
	public void addOrder(String orderBy){
		if(order.length() > 0) order.append(", ");
		order.append(orderBy);
	}
	
	public String getQuery(){
		// Empty clauses are skipped and each part ends with a space. select "SELECT a", from "t"
		// and where "b=?" give "SELECT a FROM t WHERE b=? ".
		query = new StringBuilder(select);
		query.append(" ");
		if(from.length() > 0) query.append("FROM ").append(from).append(" ");
		if(joins.length() > 0) query.append(joins).append(" ");
		if(where.length() > 0) query.append("WHERE ").append(where).append(" ");
		if(group.length() > 0) query.append("GROUP BY ").append(group).append(" ");
		if(having.length() > 0) query.append("HAVING ").append(having).append(" ");
		if(order.length() > 0) query.append("ORDER BY ").append(order).append(" ");
		
		return query.toString();
	}
}
