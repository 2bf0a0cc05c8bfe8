/*
 * Builds a JPA criteria predicate from a collection of SearchFilter objects, joining one predicate
 * per filter with AND. toPredicate routes each filter by operation first: EQ, NE, IS_NULL,
 * NOT_NULL, OR, MUILTI_OR, IN and NOT_IN go to handleCommonSearch whatever the value type. Any
 * other operation is routed by the filter's value type, to LIKE for strings or to ordered
 * comparisons for BigDecimal, Long and Integer. Each handler resolves a dotted field name into a
 * path from the root before adding to the shared predicate list.
 */
package cn.melnorio.boot.autoconfigure.jpa;

import cn.melnorio.boot.autoconfigure.jpa.filters.BigDecimalSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.IntegerSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.LongSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.SearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.StringSearchFilter;
import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.lang.StringUtils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.util.Assert;

public class Specifications<T> implements Specification<T> {
    private static final long serialVersionUID = 8756595663585424421L;

    /**
     * Held as operation names and compared by name in toPredicate; an operation listed here never
     * reaches the type-specific handlers.
     */
    private final List<String> COMMON_OPERATIONS = getCommonOperations();
    private Collection<SearchFilter<?>> filters = Lists.newArrayList();

    private List<String> getCommonOperations() {
        List<String> operationsList = Lists.newArrayList();
        operationsList.add(Operations.EQ.name());
        operationsList.add(Operations.NE.name());
        operationsList.add(Operations.IS_NULL.name());
        operationsList.add(Operations.NOT_NULL.name());
        operationsList.add(Operations.MUILTI_OR.name());
        operationsList.add(Operations.NOT_IN.name());
        operationsList.add(Operations.IN.name());
        operationsList.add(Operations.OR.name());
        return operationsList;
    }

    /**
     * The filters are copied into this object's own list, so later changes to the passed
     * collection do not affect it, and a null collection throws NullPointerException from addAll;
     * clz must be non-null but is not kept.
     */
    public Specifications(final Collection<SearchFilter<?>> filters, Class<T> clz) {
        Assert.notNull(clz, "param clz required");
        this.filters.clear();
        this.filters.addAll(filters);
    }

    private void handleCommonSearch(final Root<T> root, final List<Predicate> predicates, final CriteriaBuilder builder, final SearchFilter<?> filter) {
        // Walks a dotted name one attribute at a time, so "dept.name" gives
        // root.get("dept").get("name").
        String[] names = StringUtils.split(filter.getName(), ".");
        Path<String> expression = root.get(names[0]);
        for (int i = 1; i < names.length; i++) {
            expression = expression.get(names[i]);
        }
        // EQ, NE and OR use the first value; MUILTI_OR, IN and NOT_IN use every value. IS_NULL and
        // NOT_NULL need none.
        List<?> valueList = filter.getValue();
        // Reading the first value only when one exists lets IS_NULL and NOT_NULL filters carry an
        // empty list.
        Object filterValue = valueList.isEmpty() ? null : valueList.get(0);
        switch (filter.getOperations()) {
            case EQ:
                predicates.add(builder.equal(expression, filterValue));
                break;
            case NE:
                predicates.add(builder.notEqual(expression, filterValue));
                break;
            case IS_NULL:
                predicates.add(builder.isNull(expression));
                break;
            case NOT_NULL:
                predicates.add(builder.isNotNull(expression));
                break;
            case OR:
                // An OR over a single equality matches exactly what the equality does, and like
                // every other predicate it is then joined to the rest with AND.
                predicates.add(builder.or(new Predicate[]{builder.equal(expression, filterValue)}));
                break;
            case MUILTI_OR:
                // Values [1, 2] give (field = 1 OR field = 2); an empty value list adds no
                // predicate at all.
                addOR(predicates, builder, expression, valueList.toArray());
                break;
            case IN:
                predicates.add(expression.in(valueList));
                break;
            case NOT_IN:
                predicates.add(builder.not(expression.in(valueList)));
                break;
            default:
        }
    }

    /**
     * Only LIKE produces a predicate here, and the value list must hold at least one element,
     * since get(0) throws on an empty list.
     */
    @SuppressWarnings("unchecked")
    private void handleStringSearch(final Root<T> root, final List<Predicate> predicates, final CriteriaBuilder builder, final StringSearchFilter filter) {
        String[] names = StringUtils.split(filter.getName(), ".");
        Path<String> expression = root.get(names[0]);
        for (int i = 1; i < names.length; i++) {
            expression = expression.get(names[i]);
        }
        List<String> valueList = filter.getValue();
        String filterValue = valueList.get(0);
        switch (filter.getOperations()) {
            case LIKE:
                // The value is wrapped on both sides, so "abc" becomes "%abc%" and matches any
                // field containing abc.
                predicates.add(builder.like(expression, "%" + filterValue + "%"));
                break;
            default:
        }
    }

    /**
     * Resolves the path and the first value, then leaves the choice of comparison to
     * handleNumSearch; an empty value list throws at get(0).
     */
    private void handleBigDecimalSearch(final Root<T> root, final List<Predicate> predicates, final CriteriaBuilder builder, final BigDecimalSearchFilter filter) {
        String[] names = StringUtils.split(filter.getName(), ".");
        Path<BigDecimal> expression = root.get(names[0]);
        for (int i = 1; i < names.length; i++) {
            expression = expression.get(names[i]);
        }
        List<BigDecimal> valueList = filter.getValue();
        BigDecimal filterValue = valueList.get(0);
        handleNumSearch(expression, predicates, builder, filterValue, filter);
    }

    private void handleLongSearch(final Root<T> root, final List<Predicate> predicates, final CriteriaBuilder builder, final LongSearchFilter filter) {
        String[] names = StringUtils.split(filter.getName(), ".");
        Path<Long> expression = root.get(names[0]);
        for (int i = 1; i < names.length; i++) {
            expression = expression.get(names[i]);
        }
        List<Long> valueList = filter.getValue();
        Long filterValue = valueList.get(0);

        handleNumSearch(expression, predicates, builder, filterValue, filter);
    }

    private void handleIntegerSearch(final Root<T> root, final List<Predicate> predicates, final CriteriaBuilder builder, final IntegerSearchFilter filter) {
        String[] names = StringUtils.split(filter.getName(), ".");
        Path<Integer> expression = root.get(names[0]);
        for (int i = 1; i < names.length; i++) {
            expression = expression.get(names[i]);
        }
        List<Integer> valueList = filter.getValue();
        Integer filterValue = valueList.get(0);
        handleNumSearch(expression, predicates, builder, filterValue, filter);
    }

    /**
     * Shared by the three numeric handlers, so GT with 5 adds field > 5; other operations, such as
     * LIKE on a number, add nothing.
     */
    private <N extends Comparable<N>> void handleNumSearch(final Path<N> expression, final List<Predicate> predicates, final CriteriaBuilder builder, N filterValue, SearchFilter<?> filter) {
        switch (filter.getOperations()) {
            case GT:
                predicates.add(builder.greaterThan(expression, filterValue));
                break;
            case LT:
                predicates.add(builder.lessThan(expression, filterValue));
                break;
            case GTE:
                predicates.add(builder.greaterThanOrEqualTo(expression, filterValue));
                break;
            case LTE:
                predicates.add(builder.lessThanOrEqualTo(expression, filterValue));
                break;
            default:
        }
    }

    private void addOR(final List<Predicate> predicates, final CriteriaBuilder builder, final Path<?> expression, Object... params) {
        List<Predicate> equalities = new ArrayList<>();
        if (params != null && params.length > 0) {
            for (Object val : params) {
                equalities.add(builder.equal(expression, val));
            }
            predicates.add(builder.or(equalities.toArray(new Predicate[0])));
        } else {
            return;
        }
    }

    @Override
    public Predicate toPredicate(final Root<T> root, final CriteriaQuery<?> query, final CriteriaBuilder builder) {
        // No filters means no restriction: conjunction is an always-true predicate, so every row
        // matches.
        if (CollectionUtils.isEmpty(filters)) {
            return builder.conjunction();
        }
        List<Predicate> predicates = Lists.newArrayList();
        for (SearchFilter<?> filter : filters) {
            // Checked before the value type, so EQ on a string filter becomes an equality rather
            // than a LIKE.
            if (COMMON_OPERATIONS.contains(filter.getOperations().name())) {
                handleCommonSearch(root, predicates, builder, filter);
                continue;
            } else if (filter.isClass(String.class)) {
                handleStringSearch(root, predicates, builder, (StringSearchFilter) filter);
                continue;
            } else if (filter.isClass(BigDecimal.class)) {
                handleBigDecimalSearch(root, predicates, builder, (BigDecimalSearchFilter) filter);
                continue;
            } else if (filter.isClass(Long.class)) {
                handleLongSearch(root, predicates, builder, (LongSearchFilter) filter);
                continue;
            } else if (filter.isClass(Integer.class)) {
                handleIntegerSearch(root, predicates, builder, (IntegerSearchFilter) filter);
                continue;
            }
        }
        // With filters present but none producing a predicate, the result is again the always-true
        // conjunction.
        if (!predicates.isEmpty()) {
            return builder.and(predicates.toArray(new Predicate[predicates.size()]));
        }
        return builder.conjunction();
    }
}
