package org.wltea.analyzer.lucene;

import org.apache.lucene.search.Query;
import org.wltea.analyzer.query.IKQueryExpressionParser;

/**
 * Stand-in for IK Analyzer 3.x's IKQueryParser, which no registry serves: only the two members
 * SolrServer calls. parse hands the expression to IK 2012's IKQueryExpressionParser, with the flag
 * of setMaxWordLength as its quick mode.
 */
public final class IKQueryParser {

	private static boolean maxWordLength = false;

	private IKQueryParser() {
	}

	public static void setMaxWordLength(boolean maxWordLength) {
		IKQueryParser.maxWordLength = maxWordLength;
	}

	public static Query parse(String expression) {
		return new IKQueryExpressionParser().parseExp(expression, maxWordLength);
	}
}
