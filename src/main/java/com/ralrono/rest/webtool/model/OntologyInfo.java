/*
 * Pairs an ontology name with the scanned class it came from and works out which inner-class name
 * of that class is the namespace to check. resolveNamespaceName prefers an exact match, then a
 * single remaining candidate, then the candidate sharing the most ordered characters with the
 * ontology name.
 */
package com.ralrono.rest.webtool.model;

import com.google.common.collect.Sets;
import com.google.common.reflect.ClassPath;
import com.ralrono.ksearch.ralrono.schema.VocabularyKmeta;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

public class OntologyInfo {

  /**
   * These names are dropped from the candidates only after the exact-match check, so they win only
   * when the ontology name equals one of them.
   */
  private static final Set<String> ignorableTypes = Sets.newHashSet(VocabularyKmeta.kmeta.class.getSimpleName(),
      VocabularyKmeta.datatypes.class.getSimpleName(), VocabularyKmeta.namespaces.class.getSimpleName());

  private String ontologyName;
  private ClassPath.ClassInfo classInfo;

  public OntologyInfo(String ontologyName, ClassPath.ClassInfo classInfo){
    this.ontologyName = ontologyName;
    this.classInfo = classInfo;
  }

  public String getOntologyName() {
    return ontologyName;
  }

  public String resolveNamespaceName() {
    // Candidates are the simple names of the loaded class's public member classes, gathered once
    // per public constructor into a set; with no public constructor the set is empty and the
    // ontology name is returned.
    Set<String> namespaceCandidates = Arrays.stream(classInfo.load().getConstructors())
        .flatMap(constructor -> Arrays.stream(classInfo.load().getConstructors()[0].getDeclaringClass().getClasses())
            .map(Class::getSimpleName)).collect(Collectors.toSet());
    if (namespaceCandidates.contains(ontologyName)) {
      return ontologyName;
    }
    namespaceCandidates.removeAll(ignorableTypes);
    if (namespaceCandidates.size() == 1) {
      return namespaceCandidates.iterator().next();
    } else {
      String finalNamespace = ontologyName;
      int maxScore = 0;
      for (String namespace : namespaceCandidates) {
        int currentScore = 0;
        String longerWord = getOntologyName();
        String shorterWord = namespace;
        if (namespace.length() > getOntologyName().length()) {
          longerWord = namespace;
          shorterWord = getOntologyName();
        }
        // Counts the characters of the shorter word found in order in the longer one, cutting the
        // longer word after each match; for ontology geo, geology scores 3 while ego scores 2.
        for (int i = 0; i < shorterWord.length(); i++) {
          char swc = shorterWord.charAt(i);
          for (int j = 0; j < longerWord.length(); j++) {
            char lwc = longerWord.charAt(j);
            if (swc == lwc) {
              currentScore++;
              if (longerWord.length() >= j + 1) {
                longerWord = longerWord.substring(j + 1);
              } //else leave old string
              break;
            }
          }
        }
        // Ties go to the candidate met later in the set's iteration order; if nothing scores above
        // zero, the ontology name itself is returned.
        if (currentScore > 0 && currentScore >= maxScore && currentScore <= shorterWord.length()) {
          maxScore = currentScore;
          finalNamespace = namespace;
        }
      }
      return finalNamespace;
    }
  }

  public ClassPath.ClassInfo getClassInfo() {
    return classInfo;
  }
}
