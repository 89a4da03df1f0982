#!/usr/bin/env python3
"""Stand-in of the git RPC server that the git RPC driver (stubs/src/backlog/git/rpc) talks to,
started by .ci/run: python3 server.py ROOT PORT, listening on 127.0.0.1:PORT. Its answers come from
real git on the bare repositories ROOT/{spaceKey}/{projectKey}/{repoName}.git.

One call per connection: a line "method<TAB>arg<TAB>...", answered by "OK", one line per value
and "."; or by "ERR message".
  getBranches        space project repo                 -> the branch names
  createSymbolicRef  space project repo number branch   -> "true" once refs/pull/{number}/head
                                                           points at refs/heads/{branch}, "false"
                                                           when that branch does not exist
"""
import os
import re
import socketserver
import subprocess
import sys

ROOT, PORT = sys.argv[1], int(sys.argv[2])
NAME = re.compile(r'^[A-Za-z0-9_][A-Za-z0-9_.-]*$')


def repository(space, project, repo):
    if not all(NAME.match(n) for n in (space, project, repo)):
        raise ValueError('bad repository name')
    path = os.path.join(ROOT, space, project, repo + '.git')
    if not os.path.isdir(path):
        raise ValueError('no repository %s/%s/%s' % (space, project, repo))
    return path


def git(path, *args):
    return subprocess.run(['git', '--git-dir', path] + list(args), capture_output=True, text=True)


def get_branches(space, project, repo):
    out = git(repository(space, project, repo), 'for-each-ref', '--format=%(refname:short)', 'refs/heads/')
    if out.returncode:
        raise ValueError(out.stderr.strip())
    return out.stdout.splitlines()


def create_symbolic_ref(space, project, repo, number, branch):
    path = repository(space, project, repo)
    if not number.isdigit() or git(path, 'check-ref-format', 'refs/heads/' + branch).returncode:
        raise ValueError('bad pull request number or branch')
    if git(path, 'rev-parse', '--verify', '--quiet', 'refs/heads/' + branch).returncode:
        return ['false']
    out = git(path, 'symbolic-ref', 'refs/pull/%s/head' % number, 'refs/heads/' + branch)
    if out.returncode:
        raise ValueError(out.stderr.strip())
    return ['true']


METHODS = {'getBranches': (get_branches, 3), 'createSymbolicRef': (create_symbolic_ref, 5)}


class Handler(socketserver.StreamRequestHandler):
    def handle(self):
        method, *args = self.rfile.readline().decode('utf-8').rstrip('\n').split('\t')
        try:
            f, arity = METHODS[method]
            if len(args) != arity:
                raise ValueError('%s takes %d arguments' % (method, arity))
            answer = ['OK'] + f(*args) + ['.']
        except (KeyError, ValueError) as e:
            answer = ['ERR %s' % e]
        self.wfile.write(('\n'.join(answer) + '\n').encode('utf-8'))


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer(('127.0.0.1', PORT), Handler).serve_forever()
