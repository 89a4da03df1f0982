/*
 * Adapts context-aware JSON writers to Play JSON's plain Writes. A WritesWithContext needs a
 * UserContext on every write, so the implicit conversions here take one from implicit scope and
 * fix it inside an ordinary Writes. Single values, Arrays and Traversables are covered;
 * collections become a JsArray element by element.
 */
package backlog.infrastructure.json

import backlog.domain.model.UserContext
import play.api.libs.json._

import scala.language.implicitConversions

object JsonConverter {

  def toJsonWithContext[T](o: T)(implicit tjs: WritesWithContext[T], ctx: UserContext): JsValue = tjs.writes(o)

  def toJsFieldWithContext[T](field: T)(implicit w: WritesWithContext[T], ctx: UserContext) =
    w.writes(field)

  /**
   * Play APIs that ask for a Writes[T] resolve through this when both a WritesWithContext[T] and a
   * UserContext are implicitly available.
   */
  implicit def writesWithContextToWrites[T](implicit tjs: WritesWithContext[T], ctx: UserContext): Writes[T] =
    new Writes[T] { def writes(o: T): JsValue = JsonConverter.toJsonWithContext(o) }

  implicit def writesWithContextToArrayWrites[T](implicit fmt: WritesWithContext[T], ctx: UserContext): Writes[Array[T]] =
    new Writes[Array[T]] {
      def writes(ts: Array[T]) = JsArray(ts.map(t => fmt.writes(t)).toList)
    }

  /**
   * Elements keep iteration order in the JsArray; an empty collection yields an empty JsArray.
   */
  implicit def writesWithContextToTraversableWrites[T](implicit fmt: WritesWithContext[T], ctx: UserContext): Writes[Traversable[T]] =
    new Writes[Traversable[T]] {
      def writes(ts: Traversable[T]) = JsArray(ts.map(t => fmt.writes(t)).toList)
    }

}

/**
 * Contravariance lets a writer for a supertype serve any of its subtypes.
 */
trait WritesWithContext[-A] {
  def writes(o: A)(implicit ctx: UserContext): JsValue
}
