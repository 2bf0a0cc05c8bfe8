<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE mapper PUBLIC "-//mybatis.org//DTD Mapper 3.0//EN" "http://mybatis.org/dtd/mybatis-3-mapper.dtd">
<!-- ${modelDesc}, generated at ${currentDateTime} -->
<mapper namespace="${namespace}">
${queryColumns}
${queryCondition}
    <insert id="insert">
${insert}
    </insert>
    <select id="filter" resultType="${entityClass}">
${filter}
    </select>
    <select id="select" resultType="${entityClass}">
${select}
    </select>
    <update id="update">
${update}
    </update>
    <delete id="delete">
${delete}
    </delete>
</mapper>
