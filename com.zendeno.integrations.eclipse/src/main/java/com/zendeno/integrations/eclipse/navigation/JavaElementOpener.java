/*
 * Maps a runtime source location (package, class name with possible $ nesting and numeric
 * anonymous suffixes, method name and signature) to a workspace Java element and opens it in an
 * editor. open strips the numeric suffixes into a list, finds the type in the given projects, then
 * in their required projects, then in every workspace project, and descends into anonymous classes
 * by number. It then picks a method by name and parameter types, and falls back to a line number
 * read from the compiled class file. The editor is opened asynchronously on the display thread.
 * getPackageNames lists source packages of the same projects.
 */
package com.zendeno.integrations.eclipse.navigation;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.ClassFileLines;
import com.zendeno.integrations.util.Navigation.SourceLocation;
import com.zendeno.integrations.util.PackageFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class JavaElementOpener {

  /**
   * Entries may be null, and every loop over this array skips them.
   */
  private IJavaProject[] projects;

  public JavaElementOpener(IJavaProject[] projects) {
    this.projects = projects;
  }

  /**
   * Returns true once the editor opening has been scheduled, not when it succeeds. Returns false
   * when no type is found or a lookup throws.
   */
  public boolean open(SourceLocation sourceLocation) {
    try {
      List<Integer> anonymousNumbers = new ArrayList<>();
      IType type = findType(sourceLocation, anonymousNumbers);
      if (type == null) {
        return false;
      }
      IJavaElement result = type;
      IType enclosingType = type;
      if (!anonymousNumbers.isEmpty()) {
        try {
          // -1 marks a suffix that could not be parsed. Such a chain is not resolved, and the
          // outer type stays the element to open.
          if (!anonymousNumbers.contains(-1)) {
            IType anonymousType = resolveAnonymousType(anonymousNumbers, type);
            if (anonymousType != null) {
              result = enclosingType = anonymousType;
            } else {
              // An unresolved anonymous chain leaves the outer type as the result, and the method
              // search is skipped in favour of the line-number fallback.
              enclosingType = null;
            }
          } else {
            enclosingType = null;
          }
        } catch (Exception e) {
          e.printStackTrace();
          enclosingType = null;
        }
      }
      IMethod method = null;
      int lineNo = -1;
      try {
        // Without a method name, lineNo stays -1 and the type itself is revealed.
        if (sourceLocation.getMethodName() != null) {
          if (enclosingType != null) {
            method = findMethod(sourceLocation, enclosingType);
          }
          if (method != null) {
            result = method;
          } else {
            // The line number is looked up from the outer type's compilation unit, matching the
            // full class name including any $N suffixes.
            lineNo = findLineNumber(sourceLocation, type);
          }
        }
      } catch (Exception e) {
        // exceptions from findLineNumber and findMethod are only logged, the element is still opened
        e.printStackTrace();
      }
      openInEditor(result, lineNo);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Works only for types backed by source, since a binary type has no compilation unit. Of the
   * class files JDT generated for that unit, the one whose base name equals the location's class
   * name is read. For example, Outer$1.class matches class name Outer$1. Returns -1 when there is
   * no match.
   */
  private static int findLineNumber(SourceLocation sourceLocation, IType type) {
    ICompilationUnit cu = type.getCompilationUnit();
    if (cu != null) {
      IRegion region = JavaCore.newRegion();
      region.add(cu);
      IResource[] resources = JavaCore.getGeneratedResources(region, false);
      for (IResource r : resources) {
        IPath p = r.getLocation();
        if (p != null) {
          File f = p.toFile();
          if (f != null) {
            String fileName = f.getName();
            if (fileName.endsWith(".class")) {
              // Dropping the last 6 characters removes ".class".
              if (fileName.substring(0, fileName.length() - 6).equals(sourceLocation.getClassName())) {
                return ClassFileLines.getLineNumber(f, sourceLocation.getMethodName(),
                    sourceLocation.getMethodSignature());
              }
            }
          }
        }
      }
    }
    return -1;
  }

  /**
   * Three passes, from strictest to loosest: name plus equal normalized parameter types, then name
   * plus the same parameter count, then name alone. Each pass takes the first match in getMethods
   * order, so with overloads of equal arity the second pass may pick a different overload than the
   * one that ran.
   */
  private static IMethod findMethod(SourceLocation sourceLocation, IType type)
      throws JavaModelException {
    String[] methodParameterTypes = Signature.getParameterTypes(sourceLocation.getMethodSignature());
    IMethod[] allMethods = type.getMethods();
    IMethod method = null;
    for (IMethod m : allMethods) {
      if (matchesMethod(sourceLocation, type, m)) {
        if (sameParameterTypes(m.getParameterTypes(), methodParameterTypes)) {
          method = m;
          break;
        }
      }
    }
    if (method == null) {
      for (IMethod m : allMethods) {
        if (matchesMethod(sourceLocation, type, m)) {
          if (m.getParameterTypes().length == methodParameterTypes.length) {
            method = m;
            break;
          }
        }
      }
    }
    if (method == null) {
      for (IMethod m : allMethods) {
        if (matchesMethod(sourceLocation, type, m)) {
          method = m;
          break;
        }
      }
    }
    return method;
  }

  /**
   * Numbers are applied outermost first, each as a 1-based index into the current type's anonymous
   * classes. Those declared in fields and initializers are counted before those declared in
   * methods. Example: [2, 1] takes the second anonymous class of the type, then the first one
   * inside it. An index beyond the count gives null.
   */
  private static IType resolveAnonymousType(List<Integer> anonymousNumbers, IType type)
      throws JavaModelException {
    for (Integer i : anonymousNumbers) {
      IJavaElement[] children = type.getChildren();
      if (children == null) {
        return null;
      }
      List<IJavaElement> fieldAnonymousClasses =
          anonymousTypes(Arrays.stream(children).filter(
              c -> c.getElementType() == IJavaElement.FIELD || c.getElementType() == IJavaElement.INITIALIZER));
      List<IJavaElement> localAnonymousClasses =
          anonymousTypes(Arrays.stream(children).filter(c -> c.getElementType() == IJavaElement.METHOD));
      List<IJavaElement> anonymousClasses = new ArrayList<>(fieldAnonymousClasses);
      anonymousClasses.addAll(localAnonymousClasses);
      if (anonymousClasses.size() >= i) {
        type = (IType) anonymousClasses.get(i - 1);
      } else {
        return null;
      }
    }
    return type;
  }

  /**
   * Collects the anonymous types that are direct children of the given members. Checked
   * JavaModelExceptions are rethrown as RuntimeException, which the catch in open around the
   * anonymous lookup handles.
   */
  private static List<IJavaElement> anonymousTypes(Stream<IJavaElement> elementStream) {
    return elementStream.
        map(e -> {
          try {
            return ((IMember) e).getChildren();
          } catch (JavaModelException e1) {
            throw new RuntimeException(e1);
          }
        }).
        filter(Objects::nonNull).
        flatMap(Arrays::stream).
        filter(c -> {
          try {
            return (c instanceof IType) && ((IType) c).isAnonymous();
          } catch (JavaModelException e) {
            throw new RuntimeException(e);
          }
        }).
        collect(Collectors.toList());
  }

  /**
   * A method matches on its name, or on the type's simple name when the location names the
   * constructor <init>.
   */
  private static boolean matchesMethod(SourceLocation sourceLocation, IType type, IMethod method) {
    return method.getElementName().equals(sourceLocation.getMethodName()) ||
        "<init>".equals(sourceLocation.getMethodName()) && method.getElementName().equals(type.getElementName());
  }

  /**
   * Peels trailing $digits segments off the name and inserts each number at the front of the list,
   * so the list ends up outermost first. Example: a.b.Outer$Inner$2$1 yields [2, 1] and returns
   * a.b.Outer$Inner. The j > i check keeps $ signs in the package part out, and the length check
   * leaves a trailing $ alone.
   */
  private static String stripAnonymousSuffixes(String className, List<Integer> anonymousNumbers) {
    int i = className.lastIndexOf(".");
    int j = className.lastIndexOf('$');
    while (j > i && j + 1 < className.length()) {
      char ch = className.charAt(j + 1);
      if (Character.isDigit(ch)) {
        try {
          // A segment that starts with a digit but does not parse as a whole, such as $1x, is
          // recorded as -1 and still removed.
          anonymousNumbers.add(0, Integer.parseInt(className.substring(j + 1)));
        } catch (Exception e) {
          anonymousNumbers.add(0, -1);
        }
        className = className.substring(0, j);
        j = className.lastIndexOf('$');
      } else {
        break;
      }
    }
    return className;
  }

  /**
   * An empty package gives the bare class name, with no leading dot.
   */
  private static String qualifiedName(SourceLocation sourceLocation) {
    String result;
    String packageName = sourceLocation.getPackageName();
    String className = sourceLocation.getClassName();
    if (packageName.isEmpty()) {
      result = className;
    } else {
      result = packageName + "." + className;
    }
    return result;
  }

  private IType findType(SourceLocation sourceLocation, List<Integer> anonymousNumbers)
      throws JavaModelException {
    String qualifiedName = qualifiedName(sourceLocation);
    qualifiedName = stripAnonymousSuffixes(qualifiedName, anonymousNumbers);
    // Named inner classes are looked up with dots, as in a.b.Outer.Inner.
    qualifiedName = qualifiedName.replace('$', '.');
    for (IJavaProject project : projects) {
      if (project != null) {
        IType type = project.findType(qualifiedName);
        if (type != null) {
          return type;
        }
      }
    }

    // Second pass: the projects each given project requires, in declared order. Third pass: every
    // Java project in the workspace. The first type found wins.
    IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
    for (IJavaProject project : projects) {
      if (project != null) {
        String[] requiredProjectNames = project.getRequiredProjectNames();
        if (requiredProjectNames != null) {
          for (String name : requiredProjectNames) {
            IType type = model.getJavaProject(name).findType(qualifiedName);
            if (type != null) {
              return type;
            }
          }
        }
      }
    }

    for (IJavaProject javaProject : model.getJavaProjects()) {
      IType type = javaProject.findType(qualifiedName);
      if (type != null) {
        return type;
      }
    }
    return null;
  }

  /**
   * Arrays of different lengths never match. Otherwise every position must be equal after
   * normalizeSignature.
   */
  static boolean sameParameterTypes(String[] paramTypes1, String[] paramTypes2) {
    if (paramTypes1.length != paramTypes2.length) {
      return false;
    }
    for (int i = 0; i < paramTypes1.length; i++) {
      if (!normalizeSignature(paramTypes1[i]).equals(normalizeSignature(paramTypes2[i]))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Lets a JVM descriptor from the runtime match a JDT source signature. Slashes become dots.
   * Primitive types and arrays of primitives are returned with only that change. A reference type
   * is cut down to its erased simple name after the last $, marked unresolved, and its array
   * dimensions are kept. Example: Ljava/lang/String; and QString; both become QString;.
   */
  static String normalizeSignature(String signature) {
    signature = signature.replace('/', '.');

    int arrayCount = Signature.getArrayCount(signature);
    String elementType = Signature.getElementType(signature);
    int elementTypeKind = Signature.getTypeSignatureKind(elementType);
    if (elementTypeKind != Signature.BASE_TYPE_SIGNATURE) {
      String elementErasure = Signature.getTypeErasure(elementType);
      if ((elementErasure.startsWith(Character.toString(Signature.C_RESOLVED))
          || elementErasure.startsWith(Character.toString(Signature.C_UNRESOLVED)))
          && elementErasure.endsWith(Character.toString(Signature.C_SEMICOLON))) {
        elementType = Signature.getSimpleName(elementErasure.substring(1));
        int idx = elementType.lastIndexOf(Character.toString(Signature.C_DOLLAR));
        if (idx > -1 && idx < elementType.length() - 1) {
          elementType = elementType.substring(idx + 1);
        }
        elementType = Character.toString(Signature.C_UNRESOLVED) + elementType;
        for (int i = 0; i < arrayCount; i++) {
          elementType = Character.toString(Signature.C_ARRAY) + elementType;
        }
        return elementType;
      }
    }
    return signature;
  }

  /**
   * asyncExec returns at once, so errors inside are only printed. lineNo is 1-based, while
   * document lines are 0-based, which is why 1 is subtracted. A line outside the document is
   * ignored. Without a positive line, the element is revealed instead.
   */
  private void openInEditor(final IJavaElement element, final int lineNo) {
    EclipsePlugin.getDefault().getDisplay().asyncExec(() -> {
      try {
        IEditorPart part = JavaUI.openInEditor(element);
        if (lineNo > 0) {
          if (part instanceof ITextEditor) {
            ITextEditor editor = (ITextEditor) part;
            IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
            try {
              int offset = document.getLineOffset(lineNo - 1);
              editor.selectAndReveal(offset, 0);
              editor.getSite().getPage().activate(editor);
            } catch (BadLocationException ex) {
              // ignore
            }
          }
        } else {
          JavaUI.revealInEditor(part, element);
        }
        EclipsePlugin.getDefault().showMainWindow();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
  }

  /**
   * The set removes packages present in several projects. Fragments without compilation units and
   * names excluded by PackageFilter are left out. A failure in one project is printed, and the
   * remaining projects are still read.
   */
  public List<String> getPackageNames() {
    Set<String> result = new HashSet<>();
    for (IJavaProject project : projects) {
      if (project != null) {
        try {
          IPackageFragment[] fragments = project.getPackageFragments();
          for (IPackageFragment fragment : fragments) {
            String elementName = fragment.getElementName();
            if (fragment.getCompilationUnits().length > 0 && !PackageFilter.isExcluded(elementName)) {
              result.add(elementName);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return PackageFilter.toList(result);
  }
}
