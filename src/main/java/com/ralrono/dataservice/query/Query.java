package com.ralrono.dataservice.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A query on a store's entities. Every condition must hold: the entity's class is one of clas, its
 * URI one of id, each eq property equals its value (a multi-valued property contains it), each gt
 * property is greater and each le property is less or equal; at least one query of or holds when
 * or is not empty, and no query of not holds.
 */
public class Query {

	private List<String> clas = new ArrayList<>();
	@JsonProperty("id")
	private List<String> id = new ArrayList<>();
	private List<Property> eq = new ArrayList<>();
	private List<Property> gt = new ArrayList<>();
	private List<Property> le = new ArrayList<>();
	private List<Query> or = new ArrayList<>();
	private List<Query> not = new ArrayList<>();
	private List<String> ignoreProperties = new ArrayList<>();

	public Query clas(String clas) {
		this.clas.add(clas);
		return this;
	}

	@JsonIgnore
	public Query setId(String id) {
		this.id.add(id);
		return this;
	}

	public Query eq(String name, Object value) {
		eq.add(new Property(name, value));
		return this;
	}

	public Query gt(String name, Object value) {
		gt.add(new Property(name, value));
		return this;
	}

	public Query le(String name, Object value) {
		le.add(new Property(name, value));
		return this;
	}

	public Query or(Query query) {
		or.add(query);
		return this;
	}

	public Query not(Query query) {
		not.add(query);
		return this;
	}

	public List<String> getClas() {
		return clas;
	}

	public List<String> getId() {
		return id;
	}

	public List<Property> getEq() {
		return eq;
	}

	public List<Property> getGt() {
		return gt;
	}

	public List<Property> getLe() {
		return le;
	}

	public List<Query> getOr() {
		return or;
	}

	public List<Query> getNot() {
		return not;
	}

	public List<String> getIgnoreProperties() {
		return ignoreProperties;
	}
}
