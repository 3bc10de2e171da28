/*
 * Builds Couchbase Lite queries over one shared database in which every document stores its table
 * name under the KEYS.tableName property, and runs those queries to get plain maps or a count.
 * Each builder starts from a filter on that table name, ANDs on its own criteria, then orders by
 * the caller's Ordering or else by the table-name property, and can add a limit and offset. The
 * database is read from DatabaseManager at call time, so it must be opened before any builder
 * runs. Builders that return Query? give null when there is no database, while the array-value
 * builders force-unwrap it and throw instead. The two runners execute a query, print any
 * CouchbaseLiteException and return what they have so far: an empty or partial list, or zero.
 */
package fr.ralrovia.myfreezer.database

import com.couchbase.lite.ArrayFunction
import com.couchbase.lite.CouchbaseLiteException
import com.couchbase.lite.DataSource
import com.couchbase.lite.Expression
import com.couchbase.lite.Function
import com.couchbase.lite.Ordering
import com.couchbase.lite.Query
import com.couchbase.lite.QueryBuilder
import com.couchbase.lite.ResultSet
import com.couchbase.lite.SelectResult
import fr.ralrovia.myfreezer.database.DatabaseConstants.Companion.KEYS
import fr.ralrovia.myfreezer.managers.LogManager

class DatabaseQueries  {

    companion object {
        /**
         * Runs the query and copies each result's first column into a new map. With
         * SelectResult.all() that column is the whole document as a dictionary. A result whose
         * first column is not a dictionary is skipped, and a null query returns an empty list.
         */
        fun getMapListFromQuery(query: Query?) : List<Map<String, Any?>> {
            var objectMap : MutableMap<String, Any?> = mutableMapOf()
            var listResult : MutableList<Map<String, Any?>> = mutableListOf()

            if (query == null) {
                return listResult
            }

            try {
                query.execute().forEach {
                    // A fresh map per result is needed because the list holds references, and
                    // reusing one map would make every entry the same last document.
                    objectMap = mutableMapOf()
                    // The first column of each result holds the whole document
                    it.getDictionary(0)?.let {
                        it.forEach { attributeKeyItem ->
                            objectMap[attributeKeyItem] = it.toMap()[attributeKeyItem]
                        }
                        listResult.add(objectMap)
                    }
                }

            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return listResult
        }

        /**
         * Counts by loading every result into memory through allResults(), so the query runs in
         * full. A null query or a failed execution gives 0.
         */
        fun getResultNumberFromQuery(query: Query?) : Int {
            var count: Int = 0
            if (query == null) {
                return count
            }
            try {
                val rs: ResultSet = query.execute()
                count = rs.allResults().size
            } catch (e: CouchbaseLiteException) {
                e.printStackTrace()
            }

            return count
        }

        /**
         * Wraps the single name and value into a one-entry map and delegates, so this is an exact
         * equality match within the table and returns null without a database.
         */
        fun getQueryForSpecificTableByExpressionValue(
            tableName: String,
            propertyName: String,
            popertyValue: Any,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {
            val keysMap: MutableMap<String, Any> = mutableMapOf()
            keysMap[propertyName] = popertyValue

            return getQueryMatchAllValuesByTable(
                tableName,
                keysMap,
                orderParam = orderParam,
                limitParam = limitParam
            )
        }

        /**
         * Matches documents whose scalar property equals any of the given values: the literal list
         * is the array searched, and the document's property is the needle. With values ["a",
         * "b"], a document whose property is "b" matches.
         */
        fun getQueryForSpecificTableByExpressionArrayValue(
            tableName: String,
            propertyName: String,
            propertyValues: List<String>,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query {
            // limit takes the count first and the offset second, so Pair(20, 40) returns at most
            // 20 results after skipping the first 40.
            val query = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(DatabaseManager.database!!))
                .where(Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName))
                    .and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues)), Expression.property(propertyName))))
                .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            return query
        }

        /**
         * Same membership test as the single-list version, applied to two properties that must
         * both match, for example a type in one list and a state in another.
         */
        fun getQueryForSpecificTableByExpressionArrayValue2(
            tableName: String,
            propertyName: String,
            propertyValues: List<String>,
            propertyName2: String,
            propertyValues2: List<String>,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query {
            val query = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(DatabaseManager.database!!))
                .where(Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName))
                    .and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues)), Expression.property(propertyName)))
                    .and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues2)), Expression.property(propertyName2))))
                .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            return query
        }

        /**
         * The first criterion is always applied, and the other three are optional. A criterion
         * with a null name or a null list is dropped rather than matching nothing, so the caller
         * can pass null to mean "no filter on this property".
         */
        fun getQueryForSpecificTableByExpressionArrayValue4(
            tableName: String,
            propertyName1: String,
            propertyValues1: List<String>,
            propertyName2: String?,
            propertyValues2: List<String>?,
            propertyName3: String?,
            propertyValues3: List<String>?,
            propertyName4: String?,
            propertyValues4: List<String>?,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query {
            // The starting expression holds the table filter and the required first criterion;
            // each optional one below is ANDed onto it.
            var baseQuery = Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName))
                .and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues1)), Expression.property(propertyName1)))
            // Optional criteria are only added when both name and values are given
            if (propertyName2 != null && propertyValues2 != null) {
                baseQuery = baseQuery.and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues2)), Expression.property(propertyName2)))
            }
            if (propertyName3 != null && propertyValues3 != null) {
                baseQuery = baseQuery.and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues3)), Expression.property(propertyName3)))
            }
            if (propertyName4 != null && propertyValues4 != null) {
                baseQuery = baseQuery.and(ArrayFunction.contains(Expression.value(Expression.list(propertyValues4)), Expression.property(propertyName4)))
            }

            // The where clause is built before the query, so the ordering and limit always apply
            // to the full combined filter.
            val query = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(DatabaseManager.database!!))
                .where(baseQuery)
                .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            return query
        }

        /**
         * Selects every document of one table, logging and returning null when the database is not
         * open.
         */
        fun getAllObjectFromTableByName(
            tableName: String,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {
            val db = DatabaseManager.database
            if (db != null) {
                return QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(db))
                    .where(Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName)))
                    .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                    .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            } else {
                LogManager.logDebug("DBQueries - getAllObjectFromTableByName - db is null")
            }

            return null
        }

        /**
         * The reverse of the array-value builders: here the document's property is the array, and
         * it must contain the given value. A document with tags ["x", "y"] matches a value of "y".
         */
        fun getQueryForSpecificTableByExpressionValueInList(
            tableName: String,
            propertyName: String,
            popertyValue: Any,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {

            val db = DatabaseManager.database
            if (db != null) {
                // Matches documents whose array property contains the value
                return QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(db))
                    .where(Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName)).and(
                        ArrayFunction.contains(Expression.property(propertyName), Expression.value(popertyValue))))
                    .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                    .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            }

            return null
        }


        /**
         * Case-insensitive substring match done through a regex. Regex metacharacters in the
         * content are escaped, so they match literally.
         */
        fun getQueryForSpecificTableByExpressionContent(
            tableName: String,
            propertyName: String,
            propertyContent: String,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {
            val db = DatabaseManager.database
            if (db != null) {
                // The content is lowercased and its metacharacters prefixed with a backslash, then
                // wrapped in "(.*)" on both sides. For example "A.b" becomes the pattern
                // "(.*)a\.b(.*)", matched against the lowercased property.
                return QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(db))
                    .where(Expression.property(KEYS.tableName.toString()).equalTo(
                        Expression.value(tableName)
                    )
                        .and(Function.lower(Expression.property(propertyName)).regex(
                            Expression.string("(.*)"+propertyContent.toLowerCase().replace(Regex("[\\\\^$.|?*+()\\[\\]{}]"), "\\\\$0")+"(.*)"))))
                    .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                    .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            }

            return null
        }

        /**
         * ANDs one equality test per map entry onto the table filter, so every entry must match.
         * An empty map leaves only the table filter and so selects the whole table.
         */
        fun getQueryMatchAllValuesByTable(
            tableName: String,
            propertyMap: Map<String, Any?>,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {

            var expression: Expression = Expression.property(KEYS.tableName.toString()).equalTo(Expression.value(tableName))

            // For example {"type": "meat", "qty": 2} yields tableName = table AND type = "meat"
            // AND qty = 2.
            propertyMap.entries.forEach {
                expression = expression.and(Expression.property(it.key).equalTo(Expression.value(it.value)))
            }

            // The return inside let leaves the whole function; without a database the flow falls
            // through to return null.
            DatabaseManager.database?.let {
                return QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(it))
                    .where(expression)
                    .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                    .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            }

            return null
        }

        /**
         * Matches documents where at least one of the named properties equals the given string,
         * using IN over property expressions. With names ["a", "b"] and value "x", a document with
         * a = "x" or b = "x" matches.
         */
        fun getQueryCheckValueInPropertiesListByTable(
            tableName: String,
            propertyNamesList: List<String>,
            valueToMatch: String,
            orderParam: Ordering? = null,
            limitParam: Pair<Int, Int>? = null
        ) : Query? {

            var expressionsList : ArrayList<Expression> = arrayListOf()
            propertyNamesList.forEach {
                expressionsList.add(Expression.property(it))
            }

            // The property expressions are spread as the IN list, so the value is compared against
            // each property of the same document, not against a literal list.
            DatabaseManager.database?.let {
                return QueryBuilder.select(SelectResult.all())
                    .from(DataSource.database(it))
                    .where(Expression.property(KEYS.tableName.toString()).equalTo(
                        Expression.value(tableName)).and(Expression.string(valueToMatch).`in`(*expressionsList.toTypedArray())))
                    .let { if (orderParam != null) it.orderBy(orderParam) else it.orderBy(Ordering.property(KEYS.tableName.name)) }
                    .let { if (limitParam != null) it.limit(Expression.intValue(limitParam.first), Expression.intValue(limitParam.second)) else it}
            }

            return null
        }
    }
}
