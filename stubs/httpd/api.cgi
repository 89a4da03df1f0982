#!/bin/bash
# Stand-in of the project API of the spaces' WebDAV host, a CGI of stubs/httpd/httpd.conf:
#   POST /api/{dav,svn,git}/{create,move,delete}/{projectKey}
# creates, renames (to the key in the Destination header) or deletes the project's folder under
# target/data/{dav,svn,git}; an svn folder is a Subversion repository (svnadmin create).
# Answers 201 to a create, 200 to a move or delete, 404 when the folder is missing, 409 when the
# folder (or the destination) exists, 400 to anything else.
answer() { printf 'Status: %s\r\nContent-Type: text/plain\r\n\r\n%s\n' "$1" "$2"; exit 0; }

key='^[A-Za-z0-9_]+$'
IFS=/ read -r _ service action project <<<"$PATH_INFO"
[ "$REQUEST_METHOD" = POST ] || answer '405 Method Not Allowed' "POST only"
[[ $service =~ ^(dav|svn|git)$ && $project =~ $key ]] || answer '400 Bad Request' "bad path: $PATH_INFO"
dir="$(dirname "$0")/target/data/$service"
folder="$dir/$project"

case $action in
  create)
    [ -e "$folder" ] && answer '409 Conflict' "$service/$project exists"
    if [ "$service" = svn ]; then svnadmin create "$folder"; else mkdir "$folder"; fi \
      || answer '500 Internal Server Error' "cannot create $service/$project"
    answer '201 Created' "$service/$project created" ;;
  move)
    dest=$HTTP_DESTINATION
    [[ $dest =~ $key ]] || answer '400 Bad Request' "bad Destination: $dest"
    [ -d "$folder" ] || answer '404 Not Found' "$service/$project not found"
    [ -e "$dir/$dest" ] && answer '409 Conflict' "$service/$dest exists"
    mv "$folder" "$dir/$dest" || answer '500 Internal Server Error' "cannot move $service/$project"
    answer '200 OK' "$service/$project moved to $service/$dest" ;;
  delete)
    [ -d "$folder" ] || answer '404 Not Found' "$service/$project not found"
    rm -rf "$folder" || answer '500 Internal Server Error' "cannot delete $service/$project"
    answer '200 OK' "$service/$project deleted" ;;
  *) answer '400 Bad Request' "bad action: $action" ;;
esac
