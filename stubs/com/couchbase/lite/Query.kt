// Working replacement for Couchbase Lite's query builder (com.couchbase.lite): builds
// "select all from a database where ... order by ... limit ..." and runs it over the stored
// documents. A null value is equal to a null or missing property.
package com.couchbase.lite

import java.util.regex.PatternSyntaxException

object QueryBuilder {
    @JvmStatic
    fun select(vararg results: SelectResult): Query = Query()
}

class SelectResult private constructor() {
    companion object {
        /** The whole document, as the dictionary in column 0 of each result. */
        @JvmStatic
        fun all(): SelectResult = SelectResult()
    }
}

class DataSource private constructor(internal val database: Database) {
    companion object {
        @JvmStatic
        fun database(database: Database): DataSource = DataSource(database)
    }
}

class Query internal constructor() {
    private var database: Database? = null
    private var condition: Expression? = null
    private var orderings: List<Ordering> = emptyList()
    private var limit: Expression? = null
    private var offset: Expression? = null

    fun from(source: DataSource): Query = apply { database = source.database }

    fun where(expression: Expression): Query = apply { condition = expression }

    fun orderBy(vararg orderings: Ordering): Query = apply { this.orderings = orderings.toList() }

    fun limit(limit: Expression, offset: Expression? = null): Query = apply {
        this.limit = limit
        this.offset = offset
    }

    fun execute(): ResultSet {
        val db = database ?: throw CouchbaseLiteException("The query has no data source")
        try {
            var rows = db.snapshot().filter { doc -> condition?.let { it.evaluate(doc) == true } ?: true }
            if (orderings.isNotEmpty()) rows = rows.sortedWith { a, b ->
                orderings.asSequence().map {
                    val order = collate(it.expression.evaluate(a), it.expression.evaluate(b))
                    if (it.ascending) order else -order
                }.firstOrNull { it != 0 } ?: 0
            }
            val skip = (offset?.evaluate(emptyMap()) as? Number)?.toInt() ?: 0
            val take = (limit?.evaluate(emptyMap()) as? Number)?.toInt() ?: Int.MAX_VALUE
            return ResultSet(rows.drop(skip).take(take).map { Result(it) })
        } catch (e: PatternSyntaxException) {
            throw CouchbaseLiteException("Invalid regular expression: ${e.message}", e)
        }
    }
}

class ResultSet internal constructor(private val results: List<Result>) : Iterable<Result> {
    override fun iterator(): Iterator<Result> = results.iterator()

    fun allResults(): List<Result> = results
}

class Result internal constructor(private val document: Map<String, Any?>) {
    fun getDictionary(index: Int): Dictionary? = if (index == 0) Dictionary(document) else null
}

abstract class Expression {
    internal abstract fun evaluate(document: Map<String, Any?>): Any?

    fun equalTo(expression: Expression): Expression = expr { same(evaluate(it), expression.evaluate(it)) }

    fun and(expression: Expression): Expression = expr { evaluate(it) == true && expression.evaluate(it) == true }

    fun `in`(vararg expressions: Expression): Expression = expr { doc ->
        val value = evaluate(doc)
        expressions.any { same(value, it.evaluate(doc)) }
    }

    fun regex(expression: Expression): Expression = expr {
        val value = evaluate(it)
        val pattern = expression.evaluate(it)
        value is String && pattern is String && Regex(pattern).matches(value)
    }

    companion object {
        @JvmStatic
        fun property(property: String): Expression = expr { if (it.containsKey(property)) it[property] else Missing }

        /** A constant; an expression given as the value (such as a list) is used as it is. */
        @JvmStatic
        fun value(value: Any?): Expression = value as? Expression ?: normalize(value).let { constant -> expr { constant } }

        @JvmStatic
        fun string(value: String?): Expression = Expression.value(value)

        @JvmStatic
        fun intValue(value: Int): Expression = Expression.value(value)

        @JvmStatic
        fun list(values: List<Any?>): Expression = Expression.value(values)
    }
}

object Function {
    @JvmStatic
    fun lower(expression: Expression): Expression = expr { (expression.evaluate(it) as? String)?.lowercase() }
}

object ArrayFunction {
    @JvmStatic
    fun contains(expression: Expression, value: Expression): Expression = expr { doc ->
        val array = expression.evaluate(doc)
        val wanted = value.evaluate(doc)
        array is List<*> && array.any { same(it, wanted) }
    }
}

open class Ordering internal constructor(internal val expression: Expression, internal val ascending: Boolean) {
    /** Ascending unless descending() is asked for. */
    class SortOrder internal constructor(expression: Expression) : Ordering(expression, true) {
        fun ascending(): Ordering = Ordering(expression, true)
        fun descending(): Ordering = Ordering(expression, false)
    }

    companion object {
        @JvmStatic
        fun property(property: String): SortOrder = SortOrder(Expression.property(property))
    }
}

/** A property absent from a document. */
private object Missing

private fun expr(body: (Map<String, Any?>) -> Any?): Expression = object : Expression() {
    override fun evaluate(document: Map<String, Any?>): Any? = body(document)
}

/**
 * Null and missing match each other here, unlike the library's N1QL rules, where comparing with
 * null or missing never gives true.
 */
private fun same(a: Any?, b: Any?): Boolean {
    val left = if (a === Missing) null else a
    val right = if (b === Missing) null else b
    if (left == null || right == null) return left == null && right == null
    if (left is Number && right is Number) return compareNumbers(left, right) == 0
    return left == right
}

private fun compareNumbers(a: Number, b: Number): Int =
    if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())

private fun rank(value: Any?): Int = when (value) {
    Missing -> 0
    null -> 1
    is Boolean -> 2
    is Number -> 3
    is String -> 4
    is List<*> -> 5
    else -> 6
}

/** Missing, then null, false, true, numbers, strings, arrays and dictionaries. */
private fun collate(a: Any?, b: Any?): Int {
    val byRank = rank(a).compareTo(rank(b))
    if (byRank != 0) return byRank
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> compareNumbers(a, b as Number)
        is String -> a.compareTo(b as String)
        else -> 0
    }
}
